/*
 * Stand-in for Google Play services' push token answer, not the service. This machine has no
 * Google Play services, so nothing answers FirebaseInstanceId's token request. This Robolectric
 * shadow (registered for every run in robolectric.properties) answers it at once with an ID and
 * a token made once for this install. On a device the token comes from Google Play services.
 */
package stubs;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.UUID;

@Implements(FirebaseInstanceId.class)
public class ShadowFirebaseInstanceId {
    private static final String ID = UUID.randomUUID().toString();
    private static final String TOKEN = ID + ":" + UUID.randomUUID();

    @Implementation
    protected Task<InstanceIdResult> getInstanceId() {
        return Tasks.<InstanceIdResult>forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return ID;
            }

            @Override
            public String getToken() {
                return TOKEN;
            }
        });
    }
}
