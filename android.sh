#!/bin/bash
# Maven puts no AAR on a class path: this fetches the Android libraries of android.list
# (group:artifacts:version[:type], no transitive resolution), unpacks their classes into
# target/classes, links their resources and the app's into target/res.apk with aapt2 and compiles
# the libraries' R classes. Argument: the local Maven repository.
set -e
cd "$(dirname "$0")"
t=target/android
[ -f $t/done ] && exit 0
rm -rf $t && mkdir -p $t/x $t/res target/classes
while IFS=: read -r g as v ty; do
  for a in ${as//,/ }; do
    items+="<artifactItem><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${ty:-aar}</type></artifactItem>"
  done
done < android.list
cat > $t/pom.xml <<POM
<project><modelVersion>4.0.0</modelVersion><groupId>fetch</groupId><artifactId>fetch</artifactId><version>1</version>
<build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version>
<configuration><outputDirectory>lib</outputDirectory><artifactItems>$items</artifactItems></configuration>
</plugin></plugins></build></project>
POM
mvn -q -f $t/pom.xml -Dmaven.repo.local="$1" dependency:copy
cd $t
for f in lib/*.jar; do unzip -qo "$f" -d ../classes; done
for f in lib/*.aar; do
  x=x/$(basename "$f" .aar)
  unzip -qo "$f" -d "$x"
  for j in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d ../classes; done
  [ -s "$x/R.txt" ] && pkgs+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml")"
  # The framework APK (API 29) lacks android:lStar (API 31).
  sed -i '/android:lStar/d' "$x/res/values/values.xml" 2>/dev/null || true
  [ -d "$x/res" ] && aapt2 compile --dir "$x/res" -o "res/$(basename "$x").zip"
done
aapt2 compile --dir ../../src/main/res -o app.zip
echo "com.dorlavan.app:mipmap/ic_launcher = 0x7f0a0000
com.dorlavan.app:mipmap/ic_launcher_round = 0x7f0a0001" > ids.txt
pkgs=${pkgs#:}
aapt2 link -o ../res.apk -I /usr/share/android-framework-res/framework-res.apk \
  --manifest ../../src/main/AndroidManifest.xml --auto-add-overlay --stable-ids ids.txt \
  $(printf -- '-R %s ' res/*.zip app.zip) --java gen --custom-package "${pkgs%%:*}" --extra-packages "${pkgs#*:}"
javac -nowarn -d ../classes $(find gen -name R.java)
touch done
