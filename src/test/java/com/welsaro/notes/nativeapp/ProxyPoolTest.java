/*
 * Tests of the admin AI proxy pool from MainActivity as the admin. The server's seed file
 * lists listening local sockets as reachable proxies and closed ports as dead ones.
 */
package com.welsaro.notes.nativeapp;

import static com.welsaro.notes.nativeapp.Host.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.widget.EditText;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProxyPoolTest {
    /**
     * Sockets for live candidates stay listening until down closes them, so the server's probes
     * find those candidates reachable.
     */
    private final List<ServerSocket> open = new ArrayList<>();
    /**
     * The seed grows with each candidate in a test; Host.start resets the file to the shipped seed
     * only when a server starts.
     */
    private final JSONArray seed = new JSONArray();
    private MainActivity app;

    @Before public void up() throws Exception { Host.up(); }

    @After public void down() throws Exception { for (ServerSocket s : open) s.close(); }

    /** Seeds a candidate at a new local port, listening or closed; returns its address. */
    private String candidate(String scheme, String country, boolean live) throws Exception {
        // Port 0 lets the system choose a free port; closing it at once leaves a port that refuses
        // connections, which makes a dead candidate.
        ServerSocket socket = new ServerSocket(0);
        if (live) open.add(socket); else socket.close();
        String address = scheme + "://127.0.0.1:" + socket.getLocalPort();
        seed.put(MainActivity.obj("address", address, "country", country, "location", "美国 洛杉矶", "source", "测试来源"));
        Files.writeString(Path.of("target/proxy-seed.json"), seed.toString());
        return address;
    }

    private void pool() throws Exception {
        // The pool entry appears only after the admin's screen has loaded following sign-in.
        app = signIn("admin", "admin-pass");
        until(() -> has("AI 代理池"));
        click(app.body, "AI 代理池");
        until(() -> has("已完成"));
    }

    private boolean has(String label) { return find(app.body, label) != null; }

    /** The input after its label. */
    private EditText field(String label) { return (EditText) app.body.getChildAt(app.body.indexOfChild(find(app.body, label)) + 1); }

    /** Refreshes (confirmed) and waits until a run of total is done. */
    private String refresh(int total) throws Exception {
        // Waits for any earlier run to finish before asking for a new one.
        until(() -> has("已完成"));
        click(app.body, "重新抓取并测速");
        confirm();
        until(() -> {
            // While a run shows in progress, tapping refresh-status pulls its progress; the wait
            // ends at a done count equal to total, for example 已完成 · 3 / 3.
            if (has("检测中")) click(app.body, "刷新状态");
            return has("已完成 · " + total + " / " + total);
        });
        return text(app.body);
    }

    private void save(String minutes, String regions) {
        field("抓取间隔").setText(minutes);
        field("排除地区代码").setText(regions);
        click(app.body, "保存抓取设置");
    }

    @Test public void refreshListAndRetest() throws Exception {
        String http = candidate("http", "US", true), socks = candidate("socks5", "US", true), dead = candidate("http", "US", false);
        pool();
        // Only the live HTTP candidate is on the default list; the SOCKS5 one shows only under its
        // filter, and the dead one not at all.
        assertTrue(refresh(3).contains(http + "\n美国 洛杉矶 · ") && !has(socks) && !has(dead));
        // A filter tapped while the list loads still shows the list.
        app.onBackPressed();
        click(app.body, "AI 代理池");
        click(app.body, "SOCKS5");
        until(() -> has(socks));
        // open.remove(1) closes the SOCKS5 listener, the second one opened, so its retest fails
        // and no passing proxy remains under that filter.
        open.remove(1).close();
        click(app.body, "重新测试此代理");
        until(() -> has("暂无已通过检测"));
    }

    @Test public void scheduleChecksAndExcludedRegions() throws Exception {
        pool();
        click(app.body, "抓取频率与排除地区");
        until(() -> has("保存抓取设置"));
        // An interval of 0 is outside 1 to 1440; CHN is not two letters.
        save("0", "");
        assertEquals("间隔须为1至1440分钟", ShadowToast.getTextOfLatestToast());
        save("1440", "CHN");
        assertEquals("地区代码应为两位字母", ShadowToast.getTextOfLatestToast());
        // Lower case, a comma, spaces and a repeat are all accepted, and the setting reads back
        // later as CN,HK.
        save("1440", "cn, hk cn");
        confirm();
        // Seeded after the exclusion is saved, so the refresh counts only the US candidate and the
        // run total is 1.
        String cn = candidate("http", "CN", true), hk = candidate("http", "HK", true), us = candidate("http", "US", true);
        refresh(1);
        assertTrue(has(us) && !has(cn) && !has(hk));
        click(app.body, "抓取频率与排除地区");
        until(() -> has("保存抓取设置"));
        assertEquals("1440 CN,HK", field("抓取间隔").getText() + " " + field("排除地区代码").getText());
    }

    @Test public void pagesOfTwentyOfAtMost100PerProtocol() throws Exception {
        // 101 live SOCKS4 candidates, one more than the 100 per protocol the list keeps, which
        // gives five pages of 20.
        for (int i = 0; i < 101; i++) candidate("socks4", "US", true);
        pool();
        click(app.body, "SOCKS4");
        refresh(101);
        for (int page = 0; page < 5; page++) {
            until(() -> has("下一页") || has("上一页"));
            assertEquals(20, text(app.body).split("socks4://").length - 1);
            assertEquals(page > 0, has("上一页"));
            assertEquals(page < 4, has("下一页"));
            // On the last page the test goes back one page, so after the loop a next button shows
            // again.
            click(app.body, page < 4 ? "下一页" : "上一页");
        }
        until(() -> has("下一页"));
        // The selection dialog pages the same way, 20 items at a time, and the positive button
        // moves to the next page for the first four pages.
        NativeProxyPool.select(app, "gemini", address -> { });
        for (int page = 0; page < 5; page++) {
            until(() -> ShadowDialog.getLatestDialog().isShowing());
            assertEquals(20, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
            if (page < 4) confirm();
        }
    }
}
