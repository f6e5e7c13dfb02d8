// Stand-in for Google sign-in on the device (a sign-in service, not rebuilt): a Credential Manager
// provider answering a Google ID option with a credential for the account that the run names, its
// ID token an unsigned JWT carrying that email and the option's server client id as audience. With
// no account it fails as a device without a Google account does. The start and the tests register it.
package com.dorlavan.app.stubs

import android.app.Application
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

class GoogleSignInStub(context: Context) : CredentialProvider {
    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val email = account
        val option = request.credentialOptions.filterIsInstance<GetGoogleIdOption>().firstOrNull()
        executor.execute {
            if (email == null || option == null) callback.onError(NoCredentialException("No credentials available"))
            else callback.onResult(GetCredentialResponse(GoogleIdTokenCredential.Builder()
                .setId(email).setIdToken(idToken(email, option.serverClientId)).build()))
        }
    }

    override fun onCreateCredential(
        context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = throw UnsupportedOperationException()

    override fun onClearCredential(
        request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = throw UnsupportedOperationException()

    companion object {
        /** The email of the device's Google account; null when the device has none. */
        @Volatile var account: String? = null

        private fun part(json: JSONObject) =
            Base64.getUrlEncoder().withoutPadding().encodeToString(json.toString().toByteArray())

        private fun idToken(email: String, audience: String) =
            part(JSONObject().put("alg", "none")) + "." + part(JSONObject().put("email", email).put("aud", audience)) + "."

        /** Turns off Robolectric's framework credential service, so Credential Manager finds this provider among the app's services. */
        fun register(app: Application) {
            account = null
            ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
            shadowOf(app.packageManager).addOrUpdateService(ServiceInfo().apply {
                packageName = app.packageName
                name = GoogleSignInStub::class.java.name
                metaData = Bundle().apply { putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", name) }
            })
        }
    }
}
