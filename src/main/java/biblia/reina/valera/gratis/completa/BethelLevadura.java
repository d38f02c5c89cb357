/*
 * Loads one random verse and its book's chapter count from BibleDatabase, then saves them with a
 * background index as a JSON array string in the preferences. Next it builds a notification whose
 * tap intent comes from Helpers.chapterIntent. The database is opened and closed inside onReceive.
 * The preferences are written before any notification work, so the saved verse is kept even when
 * no notification can be posted.
 */
package biblia.reina.valera.gratis.completa;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * Fired by the daily-verse alarm. Picks a random verse, keeps it in BiblePreferences under
 * "dailyVerse" for getDailyVerse, and posts notification 3010, which
 * opens that verse in CielosVaras.
 */
public class BethelLevadura extends BroadcastReceiver {

    private final Helpers helper = Helpers.hsantuarioHubieres;

    @Override
    public void onReceive(Context context, Intent intent) {
        BibleDatabase db = new BibleDatabase(context);
        db.openDatabase();
        // 0 verse number, 1 book id, 2 chapter number, 3 book name, 4 verse text
        ArrayList<String> verse = db.getRandomVerse();
        // getRandomVerse returns an empty list when no row is found; the database is then closed
        // and nothing is saved or posted, so the previous "dailyVerse" value stays.
        if (verse.size() == 0) {
            db.closeDatabase();
            return;
        }
        String verseText = verse.get(4);
        String bookName = verse.get(3);
        int verseNumber = Integer.parseInt(verse.get(0));
        int chapterNumber = Integer.parseInt(verse.get(2));
        int bookId = Integer.parseInt(verse.get(1));
        // Queried before closeDatabase because it needs the open database.
        int chapterCount = db.getChapterCount(bookId);
        db.closeDatabase();

        // Order: chapter count, verse text, book, book name, verse number, chapter number, exit
        // value, background.
        JSONArray kept = new JSONArray();
        kept.put(String.valueOf(chapterCount));
        kept.put(verseText);
        kept.put(String.valueOf(bookId));
        kept.put(bookName);
        kept.put(String.valueOf(verseNumber));
        kept.put(String.valueOf(chapterNumber));
        kept.put("0");
        kept.put(String.valueOf(helper.nextBackgroundIndex(context)));
        helper.getPrefs(context).edit().putString("dailyVerse", kept.toString()).apply();

        // Daily 1 makes CielosVaras clear 3010.
        Intent open = helper.chapterIntent(context, bookName, chapterNumber, bookId, verseNumber, chapterCount, 1);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 3010 with FLAG_UPDATE_CURRENT makes each new alarm update the extras of the
        // existing pending intent instead of keeping the old verse.
        PendingIntent pending = PendingIntent.getActivity(context, 3010, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = context.getPackageName() + ".daily";
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        // Notification channels exist only from Android 8; on older versions the builder's channel
        // id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(channelId,
                    context.getPackageName() + ".daily", NotificationManager.IMPORTANCE_DEFAULT));
        }

        // For chapter 3 and verse 16 the title is the book name followed by " 3:16".
        String title = bookName + " " + chapterNumber + ":" + verseNumber;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(verseText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(verseText))
                .setContentIntent(pending)
                .setAutoCancel(true);
        // This is the same id as the request code; posting again with 3010 replaces the previous
        // daily notification rather than adding another.
        manager.notify(3010, builder.build());
    }
}
