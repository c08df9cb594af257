/*
 * Drives account creation, connection, edition and deletion, scores and the rank through the
 * board's dialogs, against a game server run as a separate Java process. setUp starts that process
 * and a fresh activity with Start game tapped. tearDown kills the process and stops any failing
 * server left on its port. Server answers arrive on real threads, so each step waits with waitFor,
 * inform or offered before reading the board. post, seed and score talk to the server directly to
 * set up or check its data.
 */
package com.telvabex.game.videopoker7;

import static com.telvabex.game.videopoker7.Play.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

// The player's account, score and rank, against the game server's stand-in
@RunWith(RobolectricTestRunner.class)
public class OnlineTest
{
    /**
     * Null until startServer; stopServer kills it and waits, so its port is free for the next
     * start.
     */
    private Process _server;
    /**
     * Kept in a field so that tearDown can stop it when a test fails before
     * offeredAgainOnEmptyError does.
     */
    private HttpServer _failing;
    private MainActivity _activity;
    private View _root;

    @Before
    public void setUp() throws Exception
    {
        startServer();
        _activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        _root = _activity.getWindow().getDecorView();
        press(R.id.tStartGame);
    }

    @After
    public void tearDown() throws Exception
    {
        stopServer();
        if (_failing != null)
            _failing.stop(0);
    }

    @Test
    public void createsPlayer() throws Exception
    {
        // A first round moves the board to 2/25, so the reset to 1/25 after creation can be seen.
        press(R.id.bCheck, R.id.bCheck, R.id.bCheck, R.id.bBackResult);
        assertEquals("2/25", text(_root, R.id.tRoundValue));
        // An empty login or password is refused as too short, and a differing confirmation as not
        // confirmed, before a valid creation succeeds.
        assertEquals(_activity.getString(R.string.too_short_error), create("", "pw1", "pw1"));
        assertEquals(_activity.getString(R.string.too_short_error), create("alice", "", ""));
        assertEquals(_activity.getString(R.string.not_confirmed_error), create("alice", "pw1", "pw2"));
        assertEquals(_activity.getString(R.string.player_ok), create("alice", "pw1", "pw1"));
        assertEquals("alice", text(_root, R.id.tUsername));
        assertEquals("1/25", text(_root, R.id.tRoundValue));
        // The third line of game_user.txt holds the created player's login.
        assertEquals("alice", Files.readAllLines(_activity.getFileStreamPath("game_user.txt").toPath()).get(2));
    }

    @Test
    public void connectsPlayerAndSendsLostPassword() throws Exception
    {
        create("alice", "pw1", "pw1");
        create("bob", "pw2", "pw2");
        assertEquals("bob", text(_root, R.id.tUsername));
        // A wrong password fails with a message that begins with web_error.
        connect("alice", "pw2");
        assertTrue(inform().startsWith(_activity.getString(R.string.web_error)));
        connect("alice", "pw1");
        assertEquals(_activity.getString(R.string.player_ok), inform());
        assertEquals("alice", text(_root, R.id.tUsername));

        press(R.id.bConnection);
        enter(R.id.eLoginUC, "bob");
        // Password lost needs only the login, confirmed by OK.
        press(R.id.tPasswordLost, R.id.bOKConfirm);
        assertEquals(_activity.getString(R.string.new_password_sent), inform());
    }

    @Test
    public void editsAndDeletesPlayer() throws Exception
    {
        create("carol", "pw1", "pw1");
        // Each refusal differs from the accepted change to pw2 in one field: a wrong old password,
        // an unchanged password or a differing confirmation.
        assertEquals(_activity.getString(R.string.old_password_error), edit("bad", "pw2", "pw2"));
        assertEquals(_activity.getString(R.string.identical_password), edit("pw1", "pw1", "pw1"));
        assertEquals(_activity.getString(R.string.not_confirmed_error), edit("pw1", "pw2", "pw3"));
        assertEquals(_activity.getString(R.string.player_updated), edit("pw1", "pw2", "pw2"));
        // After the change pw1 is refused and pw2 connects, closing the connection dialog with no
        // information shown.
        connect("carol", "pw1");
        assertTrue(inform().startsWith(_activity.getString(R.string.web_error)));
        connect("carol", "pw2");
        waitFor(() -> !open(_root, R.id.gUserConnection));
        assertFalse(open(_root, R.id.gUserConnection) || open(_root, R.id.gInformation));

        press(R.id.tUsername);
        enter(R.id.eOldPasswordUE, "pw2");
        // Deleting needs the current password and OK on the confirm; the board then shows guest,
        // and the login no longer connects.
        press(R.id.bDeleteUser, R.id.bOKConfirm);
        assertEquals(_activity.getString(R.string.player_deleted), inform());
        assertEquals(_activity.getString(R.string.guest), text(_root, R.id.tUsername));
        connect("carol", "pw2");
        assertTrue(inform().startsWith(_activity.getString(R.string.web_error)));
    }

    @Test
    public void ranksPlayersByScore() throws Exception
    {
        // Sixteen players p01 to p16 get scores 10 to 160, so the rank runs in the reverse order
        // of their numbers.
        for (int i = 1; i <= 16; i++)
            seed(String.format("p%02d", i), 10 * i);
        create("erin", "pw1", "pw1");
        press(R.id.bRank);
        waitFor(() -> open(_root, R.id.gRank));
        for (int i = 0; i < 13; i++)
            assertEquals(String.format("%02d|%d|p%02d", i + 1, 160 - 10 * i, 16 - i), row(i));
        // erin, in seventeenth place, is shown highlighted in row 14, below the first thirteen.
        assertTrue(row(14), row(14).matches("17\\*\\|.*\\|erin"));
    }

    @Test
    public void leavingTableSendsScore() throws Exception
    {
        create("fred", "pw1", "pw1");
        press(R.id.bLeaveTable, R.id.bOKConfirm);
        // Leaving the table sends the score; the activity's best score reaching 25 shows that the
        // answer has arrived.
        waitFor(() -> _activity._playerBestScore == 25);
        assertEquals(25, score("fred"));
        assertEquals(_activity.getString(R.string.confirm_game_start), text(_root, R.id.tConfirm));
        press(R.id.bOKConfirm, R.id.bRank);
        waitFor(() -> open(_root, R.id.gRank));
        // fred is the only scored player, and he is highlighted as the current one.
        assertEquals("01*|25|fred", row(0));
    }

    @Test
    public void offlineScoreIsUploadedLater() throws Exception
    {
        create("gina", "pw1", "pw1");
        // Without a network the score goes to game_score.txt as a line starting with the login,
        // and the server still lists gina at -1.
        network(false);
        press(R.id.bLeaveTable, R.id.bOKConfirm);
        File scores = _activity.getFileStreamPath("game_score.txt");
        assertTrue(Files.readAllLines(scores.toPath()).get(0).startsWith("gina|"));
        assertEquals(-1, score("gina"));
        network(true);
        // With the network back, OK on the new game question sends the saved score and deletes the
        // file.
        press(R.id.bOKConfirm);
        waitFor(() -> !scores.exists());
        assertFalse(scores.exists());
        assertEquals(25, score("gina"));
    }

    @Test
    public void retriesRankWhenServerIsBack() throws Exception
    {
        // With the server down, Rank offers to try again.
        stopServer();
        press(R.id.bRank);
        offered(R.string.try_again);
        // an error status with no body is offered again too
        offeredAgainOnEmptyError(R.string.try_again);
        // The server comes back without players, so hank is ranked alone and isn't highlighted,
        // since the app is still a guest.
        startServer();
        seed("hank", 40);
        press(R.id.bOKConfirm);
        waitFor(() -> open(_root, R.id.gRank));
        assertEquals("01|40|hank", row(0));
    }

    @Test
    public void triesAgainThenHandsTheBoardBack() throws Exception
    {
        create("ivan", "pw1", "pw1");
        // scores saved offline, offered again while the server is down, then uploaded
        network(false);
        // The score is saved offline; with the network back but the server down, the upload is
        // offered again with upload_try_again.
        press(R.id.bLeaveTable, R.id.bOKConfirm);
        network(true);
        stopServer();
        press(R.id.bOKConfirm);
        offered(R.string.upload_try_again);
        offeredAgainOnEmptyError(R.string.upload_try_again);
        // rejoin restarts the server and creates ivan again there, so the retried upload is
        // accepted and the file removed.
        rejoin();
        press(R.id.bOKConfirm);
        File scores = _activity.getFileStreamPath("game_score.txt");
        waitFor(() -> !scores.exists());
        assertEquals(25, score("ivan"));
        // The board still answers after the retries: Check turns iHand1 up.
        assertDeals(R.id.iHand1);

        // the rank offered twice, then left
        stopServer();
        press(R.id.bRank);
        offered(R.string.try_again);
        // OK retries the rank while the server is still down, so the offer returns; Back leaves
        // it, and Check then deals the turn.
        press(R.id.bOKConfirm);
        offered(R.string.try_again);
        press(R.id.bBackConfirm);
        assertDeals(R.id.iTurn);

        // leave table: the score's offer leads on to the new game question, on Back and after OK's retry
        press(R.id.bLeaveTable, R.id.bOKConfirm);
        offered(R.string.try_again);
        // Back on the score's offer goes on to the new game question.
        press(R.id.bBackConfirm);
        assertEquals(_activity.getString(R.string.confirm_game_start), text(_root, R.id.tConfirm));
        // OK starts the new game; leaving the table again brings back the score's offer, which OK
        // answers once the server is back.
        press(R.id.bOKConfirm, R.id.bLeaveTable, R.id.bOKConfirm);
        offered(R.string.try_again);
        rejoin();
        press(R.id.bOKConfirm);
        // The upload's answer raises the best score to 25, then the new game question opens and
        // its OK resets the round to 1/25.
        waitFor(() -> _activity._playerBestScore == 25);
        assertEquals(25, score("ivan"));
        assertEquals(25, _activity._playerBestScore);
        assertTrue(open(_root, R.id.gConfirm));
        assertEquals(_activity.getString(R.string.confirm_game_start), text(_root, R.id.tConfirm));
        press(R.id.bOKConfirm);
        assertEquals("1/25", text(_root, R.id.tRoundValue));
        assertDeals(R.id.iHand1);
    }

    private void startServer() throws IOException
    {
        // Runs GameServer.java as a single-file source program with this JVM's java command from
        // the working directory, passing the port from the http.proxyPort property.
        _server = new ProcessBuilder(ProcessHandle.current().info().command().get(), "stubs/GameServer.java",
                                    String.valueOf(Integer.getInteger("http.proxyPort")))
                .directory(new File(System.getProperty("user.dir"))).redirectErrorStream(true).start();
        // stdout and stderr are merged, and the first line must say listening; readLine blocks
        // until the process prints that line or its output ends.
        String line = new BufferedReader(new InputStreamReader(_server.getInputStream())).readLine();
        assertTrue("stand-in not started: " + line, line != null && line.contains("listening"));
    }

    private void stopServer() throws InterruptedException
    {
        if (_server != null)
            _server.destroyForcibly().waitFor();
    }

    // OK sends again to a server, in the stand-in's place, that answers status 500 with no body: the offer comes back
    private void offeredAgainOnEmptyError(int message) throws Exception
    {
        // Bound on loopback at the same port, it answers every request with status 500 and, by the
        // length -1, no body.
        _failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                                                           Integer.getInteger("http.proxyPort")), 0);
        _failing.createContext("/", exchange -> { exchange.sendResponseHeaders(500, -1); exchange.close(); });
        _failing.start();
        press(R.id.bOKConfirm);
        offered(message);
        _failing.stop(0);
        // The offer's text names the 500 status.
        assertTrue(text(_root, R.id.tConfirm).contains("500"));
    }

    // the stand-in starts again without its players: the app's player is created there again
    private void rejoin() throws Exception
    {
        startServer();
        // The activity's private encoded password is read by reflection, so ivan is created with
        // the same password the app holds.
        Field password = MainActivity.class.getDeclaredField("_encodedPasswordTmp");
        password.setAccessible(true);
        post("action=3&login=ivan&password=" + URLEncoder.encode((String)password.get(_activity), "UTF-8"));
    }

    private static String post(String query) throws IOException
    {
        // Parameters travel in the query string of a POST, and only the first line of the answer
        // is returned.
        HttpURLConnection c = (HttpURLConnection)new URL("http://game-server.example/videopoker7/index.php?" + query)
                .openConnection();
        c.setRequestMethod("POST");
        try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8")))
        {
            return in.readLine();
        }
    }

    private static void seed(String login, int score) throws IOException
    {
        post("action=3&login=" + login + "&password=x");
        // action=3 creates the player and action=6 then sends its score, both with the password x.
        post("action=6&login=" + login + "&password=x&score=" + score);
    }

    private static long score(String login) throws Exception
    {
        // Reads the rank from action=5 and returns the login's score, failing the test if the
        // login isn't listed.
        JSONArray rank = new JSONObject(post("action=5")).getJSONArray("data");
        for (int i = 0; i < rank.length(); i++)
            if (rank.getJSONObject(i).getString("login").equals(login))
                return rank.getJSONObject(i).getLong("score");
        throw new AssertionError("not ranked: " + login);
    }

    private void network(boolean on)
    {
        // Off sets no active network; on sets a connected Wi-Fi network.
        shadowOf((ConnectivityManager)_activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(!on ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                                                true, NetworkInfo.State.CONNECTED));
    }

    private String create(String login, String password, String confirm) throws InterruptedException
    {
        // Opens the creation dialog through Connection and New user only if a refusal didn't leave
        // it open, so repeated calls refill the same dialog.
        if (!open(_root, R.id.gUserCreation))
            press(R.id.bConnection, R.id.tNewUser);
        enter(R.id.eLoginUCr, login);
        enter(R.id.ePasswordUCr, password);
        enter(R.id.eConfirmUCr, confirm);
        press(R.id.bCreateUser);
        return inform();
    }

    private void connect(String login, String password)
    {
        if (!open(_root, R.id.gUserConnection))
            press(R.id.bConnection);
        enter(R.id.eLoginUC, login);
        enter(R.id.ePasswordUC, password);
        press(R.id.bConnectUC);
    }

    private String edit(String oldPassword, String newPassword, String confirm) throws InterruptedException
    {
        if (!open(_root, R.id.gUserEdition))
            press(R.id.tUsername);
        enter(R.id.eOldPasswordUE, oldPassword);
        enter(R.id.eNewPasswordUE, newPassword);
        enter(R.id.eConfirmUE, confirm);
        press(R.id.bUpdateUser);
        return inform();
    }

    // waits for the information dialog, closes it and returns its message
    private String inform() throws InterruptedException
    {
        waitFor(() -> open(_root, R.id.gInformation));
        assertTrue("no information", open(_root, R.id.gInformation));
        String message = text(_root, R.id.tInformation);
        press(R.id.bOKInformation);
        return message;
    }

    // waits for the offer to try again
    private void offered(int message) throws InterruptedException
    {
        // The offer is matched by the start of its text, since retry offers carry more text after
        // the message, such as the 500 status.
        waitFor(() -> open(_root, R.id.gConfirm) && text(_root, R.id.tConfirm).startsWith(_activity.getString(message)));
        assertTrue(text(_root, R.id.tConfirm), open(_root, R.id.gConfirm)
                   && text(_root, R.id.tConfirm).startsWith(_activity.getString(message)));
    }

    // the board answers: Check turns the card face up
    private void assertDeals(int card)
    {
        assertEquals(R.drawable.card, drawable(_root.findViewById(card).getBackground()));
        press(R.id.bCheck);
        assertNotEquals(R.drawable.card, drawable(_root.findViewById(card).getBackground()));
    }

    // a row of the rank as number|score|player, the number marked * when highlighted
    private String row(int i)
    {
        // A highlighted row has the background color 0xFFEEEE11, and the score text is trimmed
        // before the parts are joined.
        boolean highlighted = ((ColorDrawable)_activity._tRankNumberRow[i].getBackground()).getColor() == 0xFFEEEE11;
        return _activity._tRankNumberRow[i].getText() + (highlighted ? "*|" : "|") + _activity._tRankScoreRow[i].getText().toString().trim()
                + "|" + _activity._tRankPlayerRow[i].getText();
    }

    private void press(int... ids)
    {
        for (int id : ids)
            tap(_root.findViewById(id));
    }

    private void enter(int id, String value)
    {
        ((EditText)_root.findViewById(id)).setText(value);
    }
}
