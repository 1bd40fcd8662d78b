/*
 * Turns each incoming push message into a system notification that reopens the landing page at a
 * tab chosen by the message type. onMessageReceived reads the data fields with fallbacks and makes
 * sure the device and favourite-location managers are loaded. It runs one completion handler once
 * favourite locations are available. That handler matches the message's location UUIDs to known
 * locations and passes their coordinates to the SDK as alert locations. It then flags the app as
 * started from a push and posts a notification whose tap intent carries the tab and deep-link
 * extras. onNewToken hands a refreshed token to the SDK and pings it.
 */
package com.bradanor.mobilemet.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.bradanor.mobilemet.modules.intro.activities.LandingPageActivity;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BaseLocationModel;
import com.sybemex.forecastsdk.utils.Logger;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class BSFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * The same id is used to create the channel on Android 8.0 and later and to build the
     * notification, so the two uses must match.
     */
    String channelId = "channel-baron";            // The id of the channel.
    String channelName = "Channel Baron";

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Each field falls back when the data map or key is missing: an empty body, an empty
        // location list, or placeholder text for type, data ID and URL. A missing type therefore
        // reaches the switch's default case.
        String messageBody = remoteMessage.getData() != null && remoteMessage.getData().get("message") != null ? remoteMessage.getData().get("message").toString() : "";
        final String notificationType = remoteMessage.getData() != null && remoteMessage.getData().get("type") != null ? remoteMessage.getData().get("type").toString() : "Type Not Present";
        final String dataID = remoteMessage.getData() != null && remoteMessage.getData().get("dataID") != null ? remoteMessage.getData().get("dataID").toString() : "Data ID Not Present";
        final String dataURL = remoteMessage.getData() != null && remoteMessage.getData().get("dataURL") != null ? remoteMessage.getData().get("dataURL").toString() : "Dat URL Not Present";
        final String locationUUIDs = remoteMessage.getData() != null && remoteMessage.getData().get("locations") != null ? remoteMessage.getData().get("locations").toString() : "";
        String soundName = remoteMessage.getData() != null && remoteMessage.getData().get("sound") != null ? remoteMessage.getData().get("sound").toString() : "";

        Uri soundUri =Uri.parse(new StringBuilder().append("android.resource://").append(getApplicationContext().getPackageName()).append("/").append(R.raw.test).toString());

        Gson gson = new Gson();
        final Type stringArrayType = new TypeToken<String[]>(){}.getType();
        final SybeMexApplication app = SybeMexApplication.getInstance();
        final Context c = getApplicationContext();
        CompletionHandler handler = new CompletionHandler() {
            @Override
            public void onSuccess() {
                BaseLocationModel currentLocation = BSDeviceManager.getInstance().getDeviceLocation(true, false,false);
                // Gson parses a JSON array of strings, for example ["a1","b2"], into two UUIDs; an
                // empty locations field parses to null, which the check below handles.
                String[] locs = gson.fromJson(locationUUIDs, stringArrayType);
                List<BSLocationModel> locations = BSFavLocManager.getInstance().getLocations();

                ArrayList<BaseLocationModel> validLocations = new ArrayList<>();
                Logger.iLog("LandingPage","IntentReceiever: number of locations = "+locations.size(), getApplicationContext());
                if (locs != null) {
                    for (int j = 0; j < locs.length; j++) {
                        String uuid = locs[j];
                        // A UUID equal to the device's current location takes that model and skips
                        // the saved list. Otherwise every saved location with that UUID is added,
                        // so a UUID listed twice adds its location twice.
                        if(currentLocation != null && uuid.equals(currentLocation.getUuid())){
                            validLocations.add(currentLocation);
                        }else {
                            for (int i = 0; i < locations.size(); i++) {
                                BSLocationModel curLoc = locations.get(i);
                                if (curLoc != null && uuid.equals(curLoc.getUuid())) {
                                    validLocations.add(curLoc);
                                }
                            }
                        }
                    }
                }

                if(!validLocations.isEmpty()){
                    // Coordinates keep the order of the UUIDs in the message; with no match at
                    // all, the alert locations are left unchanged.
                    LatLng[] locationList = new LatLng[validLocations.size()];
                    for(int i = 0; i < validLocations.size(); i++){
                        locationList[i] = ((BSLocationModel) validLocations.get(i)).getCoordinate();
                    }

                    BaronForecast.getInstance().setAlertLocations(locationList);
                }

                if(app != null){
                    app.notifyPushNotificationHandler();
                }

                SybeMexApplication.getInstance().startingFromPush = true;
                Logger.iLog("LandingPage","startingFromPush = "+SybeMexApplication.getInstance().startingFromPush, getApplicationContext());
                SharedPreferences settings = c.getSharedPreferences("AlertConfiguration", Context.MODE_PRIVATE);
                // The stored cookie is read but not written here; the intent carries it plus one,
                // so a stored 6 becomes 7, and no stored value becomes 1.
                int tabSwitchCookie = settings.getInt("lastTabSwitchCookie", 0);

                Intent intent = new Intent(c, LandingPageActivity.class);

                intent.putExtra("deepLink", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                // The three web-like types and the RSS article also carry dataID and dataURL,
                // while Twitter carries only dataURL. Any other value, including the "Type Not
                // Present" fallback, opens the map tab.
                switch(notificationType) {
                    case "std-web":
                    case "std-rss":
                    case "std-ext-web":
                        intent.putExtra("tab", TabController.TabType.STD_WEB.toString());
                        intent.putExtra("dataID", dataID);
                        intent.putExtra("dataURL", dataURL);
                        break;
                    case "std-rss-article":
                        intent.putExtra("tab", TabController.TabType.STD_RSS_ARTICLE.toString());
                        intent.putExtra("dataID", dataID);
                        intent.putExtra("dataURL", dataURL);
                        break;
                    case "std-ugc":
                        intent.putExtra("tab", TabController.TabType.STD_UGC.toString());
                        break;
                    case "std-map":
                        intent.putExtra("tab", TabController.TabType.STD_MAP.toString());
                        break;
                    case "std-tiles":
                        intent.putExtra("tab", TabController.TabType.STD_TILES.toString());
                        break;
                    case "std-forecast":
                        intent.putExtra("tab", TabController.TabType.STD_FORECAST.toString());
                        break;
                    case "std-twitter":
                        intent.putExtra("tab", TabController.TabType.STD_TWITTER.toString());
                        intent.putExtra("dataURL", dataURL);
                        break;
                    default:
                        intent.putExtra("tab", TabController.TabType.STD_MAP.toString());
                        break;
                }
                intent.putExtra("tabSwitchCookie", tabSwitchCookie +1);
                intent.putExtra("openedFromPush", true);

                int min = 1;
                int max = 9999;
                Random r = new Random();
                // nextInt(9999) yields 0 to 9998, so the request code is 1 to 9999. A different
                // code keeps separate pushes' PendingIntents apart, so FLAG_UPDATE_CURRENT
                // overwrites an earlier notification's extras only when two codes collide.
                int requestCode = r.nextInt(max) + min;

                PendingIntent pendingIntent = PendingIntent.getActivity(c,requestCode,intent,PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationManager notificationManager = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
                Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                // Notification channels exist only from Android 8.0 (API 26). Creating a channel
                // whose id already exists changes only its name and description, not its
                // importance, lights or vibration.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
                    AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
                    notificationChannel.setDescription("Channel description");
                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(c.getResources().getColor(R.color.ledColor));
                    notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                    notificationChannel.enableVibration(true);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
                // On Android 8.0 and later the channel's settings govern sound and vibration; the
                // builder's sound and defaults take effect on older versions.
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(c, channelId)
                        .setSmallIcon(R.drawable.lollipop_notification)
                        .setSound(alarmSound)
                        .setContentTitle(getApplicationName(c))
                        .setContentText(messageBody)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                        .setContentIntent(pendingIntent).setAutoCancel(true)
                        .setWhen(System.currentTimeMillis())
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

                Notification notification = notificationBuilder.build();
                // The LED settings are applied to the built Notification: 300 ms on and 1000 ms
                // off, in the ledColor resource.
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                notification.ledARGB = c.getResources().getColor(R.color.ledColor);
                notification.ledOnMS = 300;
                notification.ledOffMS = 1000;
                // The fixed id means each new push replaces any notification from this service
                // still shown, so only the latest message stays in the tray.
                notificationManager.notify(28193, notification);
            }

            @Override
            public void onFailure(Throwable error) {
            }
        };
        // The device manager load is started without waiting for it. Only the favourite-location
        // load below gates the handler, and when that is already loaded the handler runs at once
        // on this thread.
        if(!BSDeviceManager.getInstance().hasLoaded()){
            BSDeviceManager.getInstance().load();
        }
        if(!BSFavLocManager.getInstance().hasLoaded()){
            Logger.iLog("BSFavLocManager", "Load called from BSFirebaseMessagingService", this.getApplicationContext());
            BSFavLocManager.getInstance().load(() -> handler.onSuccess());
        }else{
            Logger.iLog("BSFavLocManager", "BSFirebaseMessagingService Already Loaded", this.getApplicationContext());
            handler.onSuccess();
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Logger.iLog("BaronWx:Push", "onNewToken: " + token, getApplicationContext());
        // Firebase calls this whenever it issues a new registration token; the SDK stores it
        // before ping is called.
        BaronForecast.getInstance().setDeviceToken(token);
        BaronForecast.getInstance().ping();

    }

    public static String getApplicationName(Context context) {
        // labelRes is the resource id of the app's label, which becomes the notification title.
        int stringId = context.getApplicationInfo().labelRes;
        return context.getString(stringId);
    }

}
