/*
 * Tracks which beacon regions have already been handled and raises a notification for a handled
 * beacon, all through one private SharedPreferences file. Handled regions live under
 * "regionHandled" as a ";"-joined list of "region[,major[,minor]]" entries: saveRegionAsHandled
 * appends to it and isBeaconHandledAlready matches against it, both reading it through
 * getRegionsHandledFromSettings. handleBeacon reads three parallel ";"-joined lists (region
 * identifiers, notification texts, container parent ids) and picks the entry for the beacon by
 * index. It stores that entry's parent id as "beaconLastInside" and posts a notification that
 * opens MainActivity.
 */
package com.alsator.p865;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.alsator.p865.view.styles.Styles;

import java.util.ArrayList;
import java.util.Arrays;

public class BeaconsBaseUtil {



    /**
     * A stored entry matches when its region equals regionIdentifier and each further component it
     * holds equals the matching argument, so missing components act as wildcards. Example: stored
     * "r1,5" matches ("r1","5","9") and ("r1","5",null), while stored "r1,5,9" does not match
     * ("r1","5","8"). Components past the third are never compared.
     */
    public static boolean isBeaconHandledAlready(Context context, String regionIdentifier, String majorId, String minorId){
        SharedPreferences generalSharedPreferences = context.getSharedPreferences("BeaconHandlerSharedPreferencesKey", Context.MODE_PRIVATE);
        ArrayList<String> regionsHandledFromSettings = getRegionsHandledFromSettings(generalSharedPreferences);
        for(String regionHandled : regionsHandledFromSettings){
            ArrayList<String> regionDataList = new ArrayList<>(Arrays.asList(TextUtils.split(regionHandled, ",")));
            // regionIdentifier must not be null, because equals is called on it.
            if(regionIdentifier.equals(regionDataList.get(0))){
                if(regionDataList.size()>1) {
                    // A null majorId makes this false, so an entry that stores a major never
                    // matches a call without one.
                    if (regionDataList.get(1).equals(majorId)) {
                        if (regionDataList.size()>2) {
                            if (regionDataList.get(2).equals(minorId)) {
                                return true;
                            }
                        } else {
                            return true;
                        }
                    }
                }else{
                    return  true;
                }
            }
        }
        return false;

    }

    /**
     * Builds the entry in the same layout that isBeaconHandledAlready parses. minorId is appended
     * only when majorId is present, so a null major stores a region-wide entry that matches every
     * major and minor. Example: ("r1","5",null) stores "r1,5".
     */
    public static void saveRegionAsHandled(Context context, String regionIdentifier, String majorId, String minorId){
        SharedPreferences generalSharedPreferences = context.getSharedPreferences("BeaconHandlerSharedPreferencesKey", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = generalSharedPreferences.edit();
        ArrayList<String> regionsHandledFromSettings = getRegionsHandledFromSettings(generalSharedPreferences);

        String regionStringToBeWrittenToHandled = regionIdentifier;
        if(majorId!=null){
            regionStringToBeWrittenToHandled += "," +majorId;
            if(minorId!=null){
                regionStringToBeWrittenToHandled += ","+minorId;
            }
        }
        // Only exact string duplicates are skipped, so an entry may be added even when a broader
        // stored entry already covers it.
        if(!regionsHandledFromSettings.contains(regionStringToBeWrittenToHandled)){
            regionsHandledFromSettings.add(regionStringToBeWrittenToHandled);
            editor.putString("regionHandled", TextUtils.join(";", regionsHandledFromSettings));
        }

        // commit writes synchronously, so an isBeaconHandledAlready call made right after this
        // sees the new entry.
        editor.commit();
    }


    public static void handleBeacon(Context context, String beaconIdentifier){
        SharedPreferences generalSharedPreferences = context.getSharedPreferences("BeaconHandlerSharedPreferencesKey", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = generalSharedPreferences.edit();
        String regionIdentifiersString = generalSharedPreferences.getString("regionIdentifiers", null);
        ArrayList<String> regionIdentifiers;
        if(regionIdentifiersString!=null){
            regionIdentifiers = new ArrayList<>(Arrays.asList(TextUtils.split(regionIdentifiersString, ";"))) ;
        }else{
            regionIdentifiers = new ArrayList<>();
        }
        String messageTextsSetString = generalSharedPreferences.getString("notificationTexts", null);
        ArrayList<String> messageTexts;
        if(messageTextsSetString!=null){
            messageTexts = new ArrayList<String>(Arrays.asList(TextUtils.split(messageTextsSetString, ";"))) ;
        }else{
            messageTexts = new ArrayList<>();
        }
        String containerParentIdsString = generalSharedPreferences.getString("beaconContainerParentIds", null);
        ArrayList<String> containerParentIds;
        if(containerParentIdsString!=null){
            containerParentIds = new ArrayList<String>(Arrays.asList(TextUtils.split(containerParentIdsString, ";")));
        }else{
            containerParentIds = new ArrayList<>();
        }

        // If no region entry matches, both values stay empty: an empty "beaconLastInside" is
        // stored and the notification carries no text.
        String message = "";
        String containerParentId = "";
        // The three lists are read in parallel by index: the first component of the i-th region
        // entry is compared case-insensitively, using Styles.locale(), and the i-th text and
        // parent id are taken. Example: regions "a,1;B", texts "hi;yo" and beacon "b" give message
        // "yo". The text and id lists need at least as many entries as the matched index, or the
        // lookups go out of range.
        for (int i=0;i<regionIdentifiers.size();i++){
            ArrayList<String> regionsIdentifierComponents = new ArrayList<String>(Arrays.asList(TextUtils.split(regionIdentifiers.get(i), ",")));
            if(beaconIdentifier!=null && regionsIdentifierComponents.size()!=0 && regionsIdentifierComponents.get(0)!=null && beaconIdentifier.toLowerCase(Styles.locale()).equals(regionsIdentifierComponents.get(0).toLowerCase(Styles.locale()))){
                message = messageTexts.get(i);
                containerParentId = containerParentIds.get(i);
                break;
            }

        }


        // Overwritten on every call, so only the most recently handled beacon's parent id is kept.
        editor.putString("beaconLastInside", containerParentId);
        editor.commit();

        // The hash of the beacon identifier is both the notification id and the PendingIntent
        // request code. A repeat notification for the same beacon therefore replaces the earlier
        // one. beaconIdentifier must not be null here.
        int notificationId = beaconIdentifier.hashCode();
        Intent resultIntent = new Intent(context,MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        resultIntent.putExtra("beaconIdentifier", beaconIdentifier);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                context,
                notificationId,
                resultIntent,
                0
        );

        // Auto-cancel removes the notification when it is tapped. The tap launches MainActivity
        // with the "beaconIdentifier" extra.
        android.support.v4.app.NotificationCompat.Builder mBuilder =
                new android.support.v4.app.NotificationCompat.Builder(context)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(context.getText(R.string.main_application_name))
                        .setAutoCancel(true)
                        .setContentText(message);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = mBuilder.build();
        mManager.notify(notificationId, notification);

    }

    /**
     * Returns a new mutable list, so callers can add to it; the list is empty when the key has
     * never been written.
     */
    private static ArrayList<String> getRegionsHandledFromSettings(SharedPreferences sharedPreferences){
        String regionHandledString = sharedPreferences.getString("regionHandled", null);
        ArrayList<String> regionsHandled;
        if(regionHandledString!=null){
            regionsHandled = new ArrayList<String>(Arrays.asList(TextUtils.split(regionHandledString, ";")));
        }else{
            regionsHandled = new ArrayList<>();
        }
        return regionsHandled;
    }

}
