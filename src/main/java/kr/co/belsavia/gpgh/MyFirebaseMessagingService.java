/*
 * Receives Firebase data messages and turns each one into a local notification. onMessageReceived
 * hands any message with a non-empty data map to showNotification. That method reads the payload
 * fields, may report receipt to the server with a Volley POST, stores document messages in
 * GCMDatabase, then builds and posts the notification. Whether the notification gets sound, lights
 * and vibration depends on string-valued preferences in GPDefine.prefs: per-category push switches
 * and an allowed time window. The fields mainIntent and notification are overwritten on every call
 * and carry state only within one call.
 */
package kr.co.belsavia.gpgh;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import kr.co.belsavia.util.bean.GCMContact;
import kr.co.belsavia.util.bean.GCMDatabase;
import kr.co.belsavia.util.bean.RequestQueueHolder;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Rebuilt on each showNotification call. For a newly stored document message it opens ActMain
     * with the stored row id and the document keys as extras.
     */
    Intent mainIntent;
    /**
     * Built and posted within one showNotification call; the sound, lights and auto-cancel bits
     * are ORed into it after building.
     */
    Notification notification;

    private void showNotification(RemoteMessage message) {
        GPDefine.logMessage(message);

        // datarow is the row id returned by insertContact and is passed to ActMain as the index
        // extra; resultCheck decides whether anything is posted at all.
        long datarow = -1;
        boolean resultCheck = false;
        String doccust = "";
        String docgubn = "";
        int docno = 0;
        String docsender = "";
        String docmode = "";
        String title = "";
        String messagebody = "";

			GCMDatabase gcmDatabase = new GCMDatabase(this);

        int index = 0;
        
        // Without a docno key the message is a plain notice. Title and body are used only when
        // both are non-empty, otherwise both stay empty, and index and docno stay 0.
        if(message.getData().get("docno") == null) {
            if (!TextUtils.isEmpty(message.getData().get("title")) && !TextUtils.isEmpty(message.getData().get("message"))) {
            		title = message.getData().get("title");
                messagebody = message.getData().get("message");
            }
        }else{
            // Integer.parseInt throws NumberFormatException on a non-numeric index or docno, which
            // ends the call before anything is stored or posted. The "" defaults for missing keys
            // keep the later equals calls on docgubn and docmode away from null.
            index = message.getData().get("index") == null ? 0 : Integer.parseInt(message.getData().get("index"));
            doccust = message.getData().get("cust") == null ? "" : message.getData().get("cust");
            docgubn = message.getData().get("gubn") == null ? "" : message.getData().get("gubn");
            docno = Integer.parseInt(message.getData().get("docno"));
            docsender = message.getData().get("sender") == null ? "" : message.getData().get("sender");
            docmode = message.getData().get("mode") == null ? "" : message.getData().get("mode");
            title = message.getData().get("title");
            messagebody = message.getData().get("message");
        }
        
        // A non-zero index is reported back as received, but only when a user_code is saved. The
        // request runs asynchronously and its outcome is only logged, so the notification below
        // does not wait for it.
        if(index != 0) {
        		String username = GPDefine.prefs.getString("user_code", "");

        		if(!username.equals("")){
        			final String indexstr = String.valueOf(index);
        			
        			StringRequest stringRequest = new StringRequest(
					        									Request.Method.POST,
					        									GPDefine.serverUrl + "m/gp_json.asp",
					        									new Response.Listener<String>() {
																@Override
																public void onResponse(String response) {
																		GPDefine.logMessage(response);
																}
															},
					        									new Response.ErrorListener() {
																@Override
																public void onErrorResponse(VolleyError error) {
																		GPDefine.logPair("setrecv", error);
																}
															}
        			                         ) {
					    @Override
					    protected Map<String, String> getParams() {
					        Map<String, String> params = new HashMap<>();
					        params.put("mode", "setrecv");
					        params.put("index", indexstr);
					        // The receiver value is the user code followed by a comma, so user
					        // code U01 is sent as "U01,".
					        params.put("receiver", username + ",");
					        return params;
					    }
					};
					
					RequestQueueHolder.getRequestQueue().add(stringRequest);
				}
      }

        if (docno != 0) {
            mainIntent = new Intent(this, ActMain.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            // Document messages are stored once: only when findIndex returns 0 for this cust, gubn
            // and docno is the contact inserted. Any other result leaves resultCheck false, so no
            // notification is posted.
            resultCheck = gcmDatabase.findIndex(doccust, docgubn, docno) == 0;
            
            // Receive time is formatted as yyyy-MM-dd HH:mm:ss for the stored contact.
            String recvTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA).format(System.currentTimeMillis());

            if (resultCheck) {
            	    datarow = gcmDatabase.insertContact(new GCMContact(doccust, docgubn, docno, docsender, title, messagebody, docmode, recvTime));

            	    mainIntent.putExtra("index", datarow);
            	    mainIntent.putExtra("cust", doccust);
            	    mainIntent.putExtra("gubn", docgubn);
            	    mainIntent.putExtra("docno", docno);
            	    mainIntent.putExtra("mode", docmode);
            }
        }else{
        	    // Plain notices are always posted; the empty Intent carries no extras.
        	    mainIntent = new Intent();
        	    resultCheck = true;
        }

        if (resultCheck) {
            Random random = new Random();

            // The random request code keeps each PendingIntent distinct, so one notification's
            // intent does not replace another's.
            int rand = random.nextInt();

            PendingIntent pendingIntent = PendingIntent.getActivity(this, rand, mainIntent, PendingIntent.FLAG_IMMUTABLE);

            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Wakes the screen so the arriving notification is visible.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
            // The lock releases itself after 8 seconds.
            wl.acquire(8000);

            // From API 26 the channel settings govern sound and vibration. The channel with id
            // "channel" is created on every call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel notificationChannel = new NotificationChannel("channel", "channel", NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableLights(true);
                notificationChannel.enableVibration(true);
                notificationChannel.setShowBadge(false);
                notificationChannel.setVibrationPattern(new long[]{100, 200, 100, 200});
                notificationManager.createNotificationChannel(notificationChannel);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel");
                builder.setSmallIcon(R.drawable.push_icon);
                builder.setContentTitle(title);
                builder.setContentText(messagebody);
                builder.setChannelId("channel");
                builder.setAutoCancel(true);
                builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
                builder.setContentIntent(pendingIntent);

		        notification = builder.build();
            } else {
                // Before API 26 there are no channels, so priority is set on the notification
                // itself.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "");
                builder.setSmallIcon(R.drawable.push_icon);
                builder.setContentTitle(title);
                builder.setContentText(messagebody);
                builder.setAutoCancel(true);
                builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
                builder.setPriority(NotificationCompat.PRIORITY_MAX);
                builder.setContentIntent(pendingIntent);

                notification = builder.build();
            }
			        
            // checkVibrate holds the category-switch result and checkVibrate2 the time-window
            // result; both must be true for sound, lights and vibration.
            boolean checkVibrate = false;
            boolean checkVibrate2 = false;

            String[] strArrays = {"processing_app", "receipt_view", "push_board"};

            boolean pushCheck = Boolean.parseBoolean(GPDefine.prefs.getString("push_check", "false"));
            GPDefine.logMessage(pushCheck);
            // With push_check on, each of processing_app, receipt_view and push_board is tested.
            // An EDI message whose mode names a switched-off key turns sound off. So does a BOARD
            // message while any of the three is off. Otherwise the loop ends with checkVibrate
            // true. With push_check off, only plain notices (docno 0) get sound.
            if (pushCheck) {
                for (int idx = 0; idx < 3; idx++) {
                    String key = strArrays[idx];

                    if (!Boolean.parseBoolean(GPDefine.prefs.getString(key, "false")) && ((docgubn.equals("EDI") && docmode.equals(key)) || docgubn.equals("BOARD"))) {
                        checkVibrate = false;
                        break;
                    } else {
                        checkVibrate = true;
                    }
                }
            } else if (docno == 0) {
                checkVibrate = true;
            }

            if (Boolean.parseBoolean(GPDefine.prefs.getString("push_time", "false"))) {
                Calendar calendar = Calendar.getInstance();
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int min = calendar.get(Calendar.MINUTE);

                String pushStimeStr = GPDefine.prefs.getString("push_stime", "20:00");
                String pushEtimeStr = GPDefine.prefs.getString("push_etime", "7:00");

                // The window ends are read as H:mm strings; a value without a colon makes the [1]
                // index throw ArrayIndexOutOfBoundsException.
                String[] pushStartTime = pushStimeStr.split(":");
                String[] pushEndTime = pushEtimeStr.split(":");

                int pushStartHour = 0;
                int pushStartMin = 0;
                int pushEndHour = 0;
                int pushEndMin = 0;

                pushStartHour = Integer.valueOf(pushStartTime[0].trim());
                pushStartMin = Integer.valueOf(pushStartTime[1].trim());
                pushEndHour = Integer.valueOf(pushEndTime[0].trim());
                pushEndMin = Integer.valueOf(pushEndTime[1].trim());

                // The ends are ordered so the start is the earlier hour. With the defaults 20:00
                // and 7:00 the start hour is larger, so they are swapped below and sound is
                // allowed from 7:00 to 20:00. Equal hours fall back to that same 7:00 to 20:00
                // window.
                if (pushStartHour > pushEndHour) {
                    checkVibrate2 = true;
                } else if (pushStartHour < pushEndHour) {
                    checkVibrate2 = false;
                } else {
                    pushStartHour = 7;
                    pushStartMin = 0;
                    pushEndHour = 20;
                    pushEndMin = 0;
                    checkVibrate2 = false;
                }

                if (checkVibrate2) {
                    int pushCalNum = pushStartHour;
                    pushStartHour = pushEndHour;
                    pushEndHour = pushCalNum;

                    pushCalNum = pushStartMin;
                    pushStartMin = pushEndMin;
                    pushEndMin = pushCalNum;
                }
	
                // Sound and lights only between the start and end of the allowed range
                if (hour >= pushStartHour && hour <= pushEndHour) {
                    // Minutes matter only in the boundary hours. In a 7:00 to 20:00 window, 20:30
                    // has hour 20 equal to the end hour and 30 > 0, so it is silent, while 19:59
                    // passes as an inner hour.
                    if (hour == pushStartHour) {
                        checkVibrate2 = min >= pushStartMin;
                    } else if (hour == pushEndHour) {
                        checkVibrate2 = min <= pushEndMin;
                    } else {
                        checkVibrate2 = true;
                    }
                } else {
                    checkVibrate2 = false;
                }
            } else {
                // With push_time off, the time of day never blocks sound.
                checkVibrate2 = true;
            }

            if (checkVibrate2 && checkVibrate) {
                notification.defaults |= Notification.DEFAULT_SOUND;
                notification.defaults |= Notification.DEFAULT_LIGHTS;
                notification.flags |= Notification.FLAG_AUTO_CANCEL;

                AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

                // In vibrate ringer mode the device is also vibrated directly for one second, on
                // top of any vibration from the notification defaults.
                boolean isVibrateMode = audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
                if (isVibrateMode) {
                    Vibrator vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(1000);
                }
            }

            // Posted only now, so it carries the sound and lights decided above. The random id
            // lets notifications stack, while before API 26 the fixed id 1024 replaces the last.
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? rand : 1024, notification);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
    		Log.d("FirebaseMessaging", "From: " + remoteMessage.getFrom());

        if (remoteMessage != null) {
            // Messages for which getData() is empty are ignored.
            if (remoteMessage.getData().size() > 0) {
                showNotification(remoteMessage);
            }
        }
    }
}
