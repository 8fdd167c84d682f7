/*
 * Covers the emoticon flow under Robolectric: the panel on ConversationActivity with its emoji
 * page and a page per downloaded pack, EmoticonLibActivity's list, EmoticonDetailActivity, and
 * DownloadService, which fetches pack zips and unpacks them into the animates directory.
 * DownloadService is built by hand from the intents the app started, which ChatTestBase.started
 * returns, so a download runs only when a test starts it. Results are checked on the ActiveAndroid
 * tables Emoticon, EmoticonPacket, EmoPacket and DownloadInfo, on the screens' views and on what a
 * Peer receives.
 */
package cn.norvevik.qianlong.chat;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.content.ContentProvider;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cn.norvevik.qianlong.DownloadService;
import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.http.emo.EmoPacketsRequest;
import cn.norvevik.qianlong.model.DownloadInfo;
import cn.norvevik.qianlong.model.EmoPacket;
import cn.norvevik.qianlong.model.Emoticon;
import cn.norvevik.qianlong.model.EmoticonPacket;
import cn.norvevik.qianlong.ui.chat.ConversationActivity;
import cn.norvevik.qianlong.ui.chat.EmojiFragment;
import cn.norvevik.qianlong.ui.chat.EmoticonDetailActivity;
import cn.norvevik.qianlong.ui.chat.EmoticonFragment;
import cn.norvevik.qianlong.ui.chat.EmoticonLibActivity;
import cn.norvevik.qianlong.util.EmoticonUtils;
import cn.norvevik.qianlong.util.StorageUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Emoticons in the chat panel, the library, a pack's page, its download, then its use. */
public class EmoticonTest extends ChatTestBase {

    /**
     * Searches the child fragments of the "emoticon" fragment. A fragment that is added but has no
     * view yet is skipped, so the result stays null until the page is built, and the awaits poll
     * on that.
     */
    private static Fragment page(ConversationActivity conv, Class<? extends Fragment> type) {
        for (Fragment f : conv.getSupportFragmentManager().findFragmentByTag("emoticon").getChildFragmentManager().getFragments())
            if (type.isInstance(f) && f.getView() != null) return f;
        return null;
    }

    private static void tap(AdapterView<?> grid, int position) {
        // Clicks a freshly built view for the position, passing the position as the id too.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    @Test
    public void packsAreDownloadedFromTheLibraryAndUsedInTheChat() throws Exception {
        online();
        Peer lina = peer(LINA);
        // Zhang owns pack 1: logging in fetched and downloaded it
        Robolectric.buildService(DownloadService.class, started(DownloadService.class)).create().startCommand(0, 1);
        // Pack 1's three emoticons are stored once that download finishes.
        await(() -> new Select().from(Emoticon.class).count() == 3);
        ActivityController<ConversationActivity> screen = Robolectric.buildActivity(ConversationActivity.class, new Intent()
                .putExtra(ConversationActivity.EXTRA_CHAT_ID, (long) LINA).putExtra(ConversationActivity.EXTRA_CHAT_TYPE, 1)).setup();
        ConversationActivity conv = screen.get();
        conv.findViewById(R.id.emo).performClick();
        ViewPager pages = (ViewPager) conv.findViewById(R.id.viewpager);
        // Two pages: the emoji grid and pack 1.
        await(() -> pages.getAdapter() != null && pages.getAdapter().getCount() == 2 && page(conv, EmojiFragment.class) != null);

        AdapterView<?> emoji = (AdapterView<?>) page(conv, EmojiFragment.class).getView().findViewById(R.id.gridview);
        EditText edit = (EditText) conv.findViewById(R.id.edit);
        tap(emoji, 0);
        assertEquals(EmoticonUtils.CODES[0], edit.getText().toString());
        // Removes the single code inserted above.
        tap(emoji, emoji.getAdapter().getCount() - 1); // backspace
        assertEquals("", edit.getText().toString());

        conv.findViewById(R.id.cart).performClick();
        EmoticonLibActivity lib = follow(conv, EmoticonLibActivity.class);
        ListView packs = (ListView) lib.findViewById(R.id.list);
        await(() -> packs.getCount() == 3); // the carousel header and two packs
        View office = packs.getAdapter().getView(2, null, packs);
        assertEquals("办公室日常", ((TextView) office.findViewById(R.id.title)).getText().toString());
        // Row 2, the office pack, is not yet owned, so it offers a download; row 1, pack 1, shows
        // as downloaded.
        assertEquals(View.VISIBLE, office.findViewById(R.id.download).getVisibility());
        assertEquals(View.VISIBLE, packs.getAdapter().getView(1, null, packs).findViewById(R.id.downloaded).getVisibility());

        packs.performItemClick(office, 2, 2);
        EmoticonDetailActivity detail = follow(lib, EmoticonDetailActivity.class);
        await(() -> ((TextView) detail.findViewById(R.id.title)).getText().toString().equals("办公室日常"));
        detail.findViewById(R.id.download).performClick();
        // The download click only queues an intent; nothing downloads until the service is built
        // from it below.
        Intent download = started(DownloadService.class);
        // The library row shows progress while the download is queued, before the service runs.
        await(() -> packs.getAdapter().getView(2, null, packs).findViewById(R.id.download_progress).getVisibility() == View.VISIBLE);
        // startId 2, since a DownloadService instance was already started with 1.
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 2);
        // Two packets with em_status=1 means the office pack is now recorded like pack 1.
        await(() -> new Select().from(EmoticonPacket.class).where("em_status=1").count() == 2);
        await(() -> ((TextView) detail.findViewById(R.id.download)).getText().toString().equals(detail.getString(R.string.downloaded)));
        // The panel gains a page for the new pack without reopening the screen.
        await(() -> pages.getAdapter().getCount() == 3);

        // last, and the screen closes before the main looper runs again: drawing the sent animated
        // bubble needs the gif library's native code, absent here
        pages.setCurrentItem(1);
        await(() -> page(conv, EmoticonFragment.class) != null
                && ((ViewPager) page(conv, EmoticonFragment.class).getView().findViewById(R.id.emoticon_viewpager)).getChildCount() > 0);
        ViewPager grids = (ViewPager) page(conv, EmoticonFragment.class).getView().findViewById(R.id.emoticon_viewpager);
        tap((AdapterView<?>) grids.getChildAt(0).findViewById(R.id.gridview), 0);
        String sent = lina.next(9).getBodyString();
        // eid arrives as the string "101".
        assertTrue(sent, sent.contains("\"objtyp\":8") && sent.contains("\"eid\":\"101\""));
        screen.pause().stop().destroy();
    }

    @Test
    public void theCatalogueSyncStoresAKnownPacksNewZipPath() throws Exception {
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        // what an earlier sync stored, before the pack's zip moved
        EmoPacket office = new EmoPacket();
        // Stores the row as an earlier sync left it, with the old zip path.
        office.packetId = 2;
        office.packetName = "office";
        office.packetPath = "http://127.0.0.1:18080/emo/office-2015.zip";
        office.save();
        // The sync must update both the title and the zip path of the row it already knows, not
        // keep the stored path.
        new EmoPacketsRequest().execute();

        EmoPacket synced = new Select().from(EmoPacket.class).where("ep_packet_id=2").executeSingle();
        assertEquals("办公室日常", synced.title);
        assertEquals("http://127.0.0.1:18080/emo/office.zip", synced.packetPath);
    }

    @Test
    public void aPackZipWithAFolderAndChineseNamesIsUnpacked() throws Exception {
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        // a pack zip as archivers write it: a folder entry, and a Chinese file name
        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "office-pack.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // A folder entry with a file inside it and a Chinese file name; each file holds its
            // own name as bytes.
            for (String name : new String[] {"gifs/", "gifs/201.gif", "说明.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) out.write(name.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        // A file URI takes the place of a server URL, so the unpacking runs on this local zip.
        DownloadService.enqueueDownload(RuntimeEnvironment.getApplication(), 2, "office", Uri.fromFile(zip).toString());
        Robolectric.buildService(DownloadService.class, started(DownloadService.class)).create().startCommand(0, 1);
        File pack = new File(StorageUtils.getAnimatesDir(RuntimeEnvironment.getApplication()), "office");
        // Waits for the unpacked folder's .nomedia file or a DownloadInfo row with status 3,
        // whichever comes first; the asserts below then need both files and status 4.
        await(() -> new File(pack, ".nomedia").exists()
                || new Select().from(DownloadInfo.class).where("ed_packet_id=2 and ed_download_status=3").count() > 0);

        assertTrue(new File(pack, "gifs/201.gif").isFile());
        assertTrue(new File(pack, "说明.txt").isFile());
        assertEquals(4, new Select().from(DownloadInfo.class).where("ed_packet_id=2").<DownloadInfo>executeSingle().status);
    }

    @Test
    public void tappingTheLibrarysCarouselRowOpensNoPack() throws Exception {
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        EmoticonLibActivity lib = launch(EmoticonLibActivity.class, null);
        ListView packs = (ListView) lib.findViewById(R.id.list);
        await(() -> packs.getAdapter() != null);
        // Position 0 is the carousel header, not a pack.
        packs.performItemClick(packs.getAdapter().getView(0, null, packs), 0, 0);

        assertNull(shadowOf(lib).getNextStartedActivity());
        // The click neither opens another screen nor closes the library.
        assertFalse(lib.isFinishing());
    }

    @Test
    public void aPackStillDownloadingStaysSoWhenItsRowReloads() throws Exception {
        signIn(ZHANG_MOBILE, ZHANG_PASSWORD, ORG);
        // Records pack 2 as still loading before its detail page opens.
        DownloadInfo running = new DownloadInfo();
        running.packetId = 2;
        running.status = DownloadInfo.STATUS_LOADING;
        running.save();
        EmoticonDetailActivity detail = launch(EmoticonDetailActivity.class, new Intent().putExtra("emoticon_packet_id", 2));
        TextView download = (TextView) detail.findViewById(R.id.download);
        await(() -> ((TextView) detail.findViewById(R.id.title)).getText().toString().equals("办公室日常")
                && download.getText().toString().equals(detail.getString(R.string.downloading)));
        // the row changes again, as when the pack's info comes back
        new Update(EmoPacket.class).set("ep_description=?", "新的介绍").where("ep_packet_id=?", 2).execute();
        // Notifying the EmoPacket URI makes the page reload its row, as new pack info arriving
        // would.
        detail.getContentResolver().notifyChange(ContentProvider.createUri(EmoPacket.class, null), null);
        await(() -> ((TextView) detail.findViewById(R.id.description)).getText().toString().equals("新的介绍"));

        assertEquals(detail.getString(R.string.downloading), download.getText().toString());
        // With no click listener, the reloaded button cannot start a second download while one is
        // running.
        assertFalse(download.hasOnClickListeners());
    }

    /**
     * Adds an emoticon to pack 1, named dragon, with the given id and preview and gif URLs on the
     * local server.
     */
    private static void storeEmoticon(int id) {
        Emoticon e = new Emoticon();
        e.packetId = 1;
        e.emoticonId = id;
        e.packetName = "dragon";
        e.title = "龙" + id;
        e.previewIcon = "http://127.0.0.1:18080/emo/dragon/" + id + "_s.png";
        e.emoticonPath = "http://127.0.0.1:18080/emo/dragon/" + id + ".gif";
        e.save();
    }

    @Test
    public void afterThePackReloadsTheTappedIconIsTheOneSent() throws Exception {
        online();
        Peer lina = peer(LINA);
        Robolectric.buildService(DownloadService.class, started(DownloadService.class)).create().startCommand(0, 1);
        await(() -> new Select().from(Emoticon.class).count() == 3);
        // Seven more rows give pack 1 ten emoticons.
        for (int id = 104; id <= 110; id++) storeEmoticon(id); // pack 1 now fills two pages
        ActivityController<ConversationActivity> screen = Robolectric.buildActivity(ConversationActivity.class, new Intent()
                .putExtra(ConversationActivity.EXTRA_CHAT_ID, (long) LINA).putExtra(ConversationActivity.EXTRA_CHAT_TYPE, 1)).setup();
        ConversationActivity conv = screen.get();
        conv.findViewById(R.id.emo).performClick();
        ViewPager pages = (ViewPager) conv.findViewById(R.id.viewpager);
        await(() -> pages.getAdapter() != null && pages.getAdapter().getCount() == 2);
        pages.setCurrentItem(1);
        await(() -> page(conv, EmoticonFragment.class) != null
                && ((ViewPager) page(conv, EmoticonFragment.class).getView().findViewById(R.id.emoticon_viewpager)).getChildCount() == 2);
        ViewPager grids = (ViewPager) page(conv, EmoticonFragment.class).getView().findViewById(R.id.emoticon_viewpager);
        // Moves to the second grid page so the reload below starts from a page other than the
        // first.
        grids.setCurrentItem(1);
        PagerAdapter before = grids.getAdapter();
        // Storing one more emoticon makes the pack reload, and the grids get a new adapter.
        storeEmoticon(111);
        await(() -> grids.getAdapter() != before);

        // After the reload the pager is back on page 0.
        assertEquals(0, grids.getCurrentItem());
        tap((AdapterView<?>) grids.getChildAt(0).findViewById(R.id.gridview), 0);
        String sent = lina.next(9).getBodyString();
        // The sent eid 101 is that of the cell tapped on the page now shown.
        assertTrue(sent, sent.contains("\"eid\":\"101\""));
        // The screen is closed right after sending, for the same reason as the first test.
        screen.pause().stop().destroy();
    }
}
