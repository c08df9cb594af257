/*
 * Plays whole rounds on the board through taps, with the deal fixed by rig so that hands, pays and
 * bonus outcomes are known in advance. start builds a fresh activity, swaps its Game and taps
 * Start game. It keeps the activity and its root in fields that view, assertBoard and
 * assertInformation read. Bankroll, pot and round are checked as the text the board shows.
 */
package com.telvabex.game.videopoker7;

import static com.telvabex.game.videopoker7.Play.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.ImageButton;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameTest
{
    // 2C AH | AS KS KH | 7D | 9C, exchanges AD 3H, bonus 5S against 9H
    private static final int[] FULL_HOUSE = {51, 13, 0, 1, 14, 33, 44, 26, 24, 9, 18, 5, 9};
    // 2C 7D | 9C JH 4S | KD | 6H, exchanges QS 3C, bonus 5S against 5H
    private static final int[] HIGH_CARD = {51, 33, 44, 16, 10, 27, 21, 2, 50, 9, 22, 5, 5};

    private MainActivity _activity;
    private View _root;

    /**
     * A null deal leaves the activity's own Game in place and returns null; otherwise the rigged
     * Game is returned so a test can set its fields.
     */
    private Game start(int[] deal) throws Exception
    {
        _activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        _root = _activity.getWindow().getDecorView();
        Game game = deal == null ? null : rig(_activity, deal);
        tap(view(R.id.tStartGame));
        return game;
    }

    private View view(int id)
    {
        return _root.findViewById(id);
    }

    // deals, then keeps the cards up to the river
    private void checkToRiver()
    {
        for (int i = 0; i < 3; i++)
            tap(view(R.id.bCheck));
    }

    private void assertBoard(String bankroll, String pot, String round)
    {
        assertEquals(bankroll, text(_root, R.id.tBankrollValue));
        assertEquals(pot, text(_root, R.id.tPotValue));
        assertEquals(round, text(_root, R.id.tRoundValue));
    }

    private void assertInformation(int message)
    {
        assertTrue(open(_root, R.id.gInformation));
        assertEquals(_activity.getString(message), text(_root, R.id.tInformation));
        tap(view(R.id.bOKInformation));
    }

    @Test
    public void startGameBetsOneChip() throws Exception
    {
        start(null);
        assertFalse(open(_root, R.id.gConfirm));
        // Start game takes one chip for the first bet, so the board shows a bankroll of 24 and a
        // pot of 1 in round 1 of 25.
        assertBoard("24", "1", "1/25");
        assertTrue(shown(_root, R.id.iPot00));
    }

    @Test
    public void chipsMoveBetweenBankrollAndPot() throws Exception
    {
        start(null);
        // A 5 chip moves five from the bankroll to the pot (24 to 19, 1 to 6), and tapping iPot10
        // gives those five back; the 25 chip after it is refused while the bankroll holds only 24.
        tap(view(R.id.iChip5));
        assertBoard("19", "6", "1/25");
        tap(view(R.id.iPot10));
        assertBoard("24", "1", "1/25");
        tap(view(R.id.iChip25));
        assertInformation(R.string.bet_refused);
        assertBoard("24", "1", "1/25");
        // Eleven single chips take the pot from 1 to 12; a twelfth is refused as pot_full, and the
        // board stays at 13 and 12.
        for (int i = 0; i < 11; i++)
            tap(view(R.id.iChip1));
        assertBoard("13", "12", "1/25");
        tap(view(R.id.iChip1));
        assertInformation(R.string.pot_full);
        assertBoard("13", "12", "1/25");
    }

    @Test
    public void roundDealsExchangesAndPays() throws Exception
    {
        start(FULL_HOUSE);
        // The first Check turns up the hand and the flop, 2C AH with AS KS KH, which makes two
        // pair paid x2, while the turn still shows the card back.
        tap(view(R.id.bCheck));
        assertEquals(R.drawable.heart_ace, drawable(view(R.id.iHand2).getBackground()));
        assertEquals(R.drawable.heart_king, drawable(view(R.id.iFlop3).getBackground()));
        assertEquals(R.drawable.card, drawable(view(R.id.iTurn).getBackground()));
        assertEquals(_activity.getString(R.string.double_pair) + " (x2)", text(_root, R.id.tResult));
        assertEquals(R.drawable.border, drawable(((ImageButton)view(R.id.iHand1)).getDrawable()));

        // Exchange swaps iHand1, the 2C, for AD and turns up the turn, 7D, making a full house
        // paid x9.
        tap(view(R.id.bExchange));
        assertEquals(R.drawable.diamond_ace, drawable(view(R.id.iHand1).getBackground()));
        assertEquals(R.drawable.diamond_7, drawable(view(R.id.iTurn).getBackground()));
        assertEquals(_activity.getString(R.string.full_house) + " (x9)", text(_root, R.id.tResult));

        tap(view(R.id.bCheck));
        assertEquals(R.drawable.club_9, drawable(view(R.id.iRiver).getBackground()));
        assertTrue(open(_root, R.id.gResult));
        int[] best = {R.drawable.spade_ace, R.drawable.heart_ace, R.drawable.diamond_ace,
                      R.drawable.spade_king, R.drawable.heart_king};
        int[] results = {R.id.iResult0, R.id.iResult1, R.id.iResult2, R.id.iResult3, R.id.iResult4};
        for (int i = 0; i < best.length; i++)
            assertEquals(best[i], drawable(view(results[i]).getBackground()));
        assertEquals(_activity.getString(R.string.full_house) + " (x9)", text(_root, R.id.tResultRes));
        // The pot of 1 pays x9, so 9 goes to the bankroll, 24 to 33, and the pot shows 9.
        assertBoard("33", "9", "1/25");
        assertTrue(view(R.id.bBonus).isEnabled());
    }

    @Test
    public void bonusDoublesOrTakesBackTheGain() throws Exception
    {
        start(FULL_HOUSE);
        checkToRiver();
        // Bonus plays 5S for the computer against 9H for the player; five seconds of looper time
        // let its animation end before the result is read.
        tap(view(R.id.bBonus));
        idle(5);
        assertTrue(open(_root, R.id.gBonus));
        assertEquals(R.drawable.spade_5, drawable(view(R.id.iComputerCard).getBackground()));
        assertEquals(R.drawable.heart_9, drawable(view(R.id.iPlayerCard).getBackground()));
        assertTrue(text(_root, R.id.tResultBonus).startsWith(_activity.getString(R.string.you_win)));
        assertEquals("28", text(_root, R.id.tBankrollValue));
        tap(view(R.id.bOKBonus));
        // OK starts round 2, whose one-chip bet takes the bankroll from 28 to 27.
        assertBoard("27", "1", "2/25");

        // the same rank for both cards loses
        int[] tie = FULL_HOUSE.clone();
        // Entry 10 becomes 22, the 5 of hearts in that code, so the player's card matches the
        // computer's 5S in rank; entry 12 is set to 5 as well.
        tie[10] = 22;
        tie[12] = 5;
        start(tie);
        checkToRiver();
        tap(view(R.id.bBonus));
        idle(5);
        assertEquals(_activity.getString(R.string.you_lost), text(_root, R.id.tResultBonus));
        // The lost bonus takes the gain back, leaving 24 of the 33.
        assertEquals("24", text(_root, R.id.tBankrollValue));
    }

    @Test
    public void lostRoundPaysNothingAndBackKeepsTheBet() throws Exception
    {
        start(HIGH_CARD);
        tap(view(R.id.bCheck));
        // The first Exchange puts QS in iHand1; the second puts 3C there and also reaches the
        // river, 6H, leaving no more than a high card.
        tap(view(R.id.bExchange));
        assertEquals(R.drawable.spade_queen, drawable(view(R.id.iHand1).getBackground()));
        tap(view(R.id.bExchange));
        assertEquals(R.drawable.club_3, drawable(view(R.id.iHand1).getBackground()));
        assertEquals(R.drawable.heart_6, drawable(view(R.id.iRiver).getBackground()));
        assertTrue(open(_root, R.id.gResult));
        assertEquals(_activity.getString(R.string.high_card) + " (x0)", text(_root, R.id.tResultRes));
        // An x0 result leaves no gain to double, so Bonus is disabled and the bankroll stays at
        // 24; Back then opens round 2 with its one-chip bet, 24 to 23.
        assertFalse(view(R.id.bBonus).isEnabled());
        assertEquals("24", text(_root, R.id.tBankrollValue));
        tap(view(R.id.bBackResult));
        assertBoard("23", "1", "2/25");
    }

    @Test
    public void gameEndsAfterRound25OrWithoutBankroll() throws Exception
    {
        // Setting the returned Game's round to 25 makes this round the last, so closing its result
        // ends the game with no_more_round and disables Check.
        start(HIGH_CARD)._round = 25;
        checkToRiver();
        tap(view(R.id.bBackResult));
        assertInformation(R.string.no_more_round);
        assertFalse(view(R.id.bCheck).isEnabled());
        tap(view(R.id.bLeaveTable));
        assertTrue(open(_root, R.id.gConfirm));
        assertEquals(_activity.getString(R.string.confirm_game_start), text(_root, R.id.tConfirm));
        tap(view(R.id.bBackConfirm));
        assertTrue(_activity.isFinishing());

        // An empty bankroll ends the game the same way, with no_more_bankroll.
        start(HIGH_CARD)._bankroll = 0;
        checkToRiver();
        tap(view(R.id.bBackResult));
        assertInformation(R.string.no_more_bankroll);
        assertFalse(view(R.id.bCheck).isEnabled());
    }

    @Test
    public void leaveTableSavesAndOffersNewGame() throws Exception
    {
        start(HIGH_CARD);
        tap(view(R.id.iChip5));
        tap(view(R.id.bLeaveTable));
        assertEquals(_activity.getString(R.string.confirm_leave_table), text(_root, R.id.tConfirm));
        tap(view(R.id.bOKConfirm));
        assertEquals(_activity.getString(R.string.confirm_game_start), text(_root, R.id.tConfirm));
        // Leaving the table writes the game to game_user.txt in the app's files before the new
        // game question opens.
        assertTrue(_activity.getFileStreamPath("game_user.txt").exists());
        tap(view(R.id.bOKConfirm));
        // The new game starts afresh at 24, 1 and round 1, and the earlier 5 chip is dropped.
        assertBoard("24", "1", "1/25");
    }

    @Test
    public void restoreGameGoesOnWithTheSavedGame() throws Exception
    {
        start(null);
        tap(view(R.id.iChip5));
        tap(view(R.id.bCheck));
        _activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        _root = _activity.getWindow().getDecorView();
        assertTrue(shown(_root, R.id.tRestoreGame));
        tap(view(R.id.tRestoreGame));
        // The restored game goes on at round 2 with 13 in the bankroll, 6 in the pot and both pot
        // chip images shown.
        assertBoard("13", "6", "2/25");
        assertTrue(shown(_root, R.id.iPot00) && shown(_root, R.id.iPot10));

        // a changed checksum line is not offered
        File saved = _activity.getFileStreamPath("game_user.txt");
        List<String> lines = Files.readAllLines(saved.toPath());
        // Appending x to the last line, the checksum line, makes the saved file fail its check, so
        // Restore game stays hidden.
        lines.set(lines.size() - 1, lines.get(lines.size() - 1) + "x");
        Files.write(saved.toPath(), lines);
        _root = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        assertFalse(shown(_root, R.id.tRestoreGame));
    }
}
