package com.telvabex.game.videopoker7;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// getBestHand's rules; in the same sandbox as the other tests, since native-lib binds to one class loader
@RunWith(RobolectricTestRunner.class)
public class HandRulesTest
{
    private final Game _game = new Game();

    // "AS" is the ace of spades, "TH" the 10 of hearts; "-" a card still face down
    private static int[] cards(String hand)
    {
        String[] names = hand.split(" ");
        int[] codes = new int[names.length];
        for (int i = 0; i < names.length; i++)
            codes[i] = names[i].equals("-") ? -1 - 2 * i
                     : "AKQJT98765432".indexOf(names[i].charAt(0)) + 13 * "SHDC".indexOf(names[i].charAt(1));
        return codes;
    }

    private void assertHand(String hand, String best, int code, int strength, int pay)
    {
        int[] result = _game.getBestHand(cards(hand));
        assertEquals(hand, Arrays.toString(cards(best)), Arrays.toString(Arrays.copyOf(result, 5)));
        assertEquals(hand, Arrays.asList(code, strength, pay), Arrays.asList(result[5], result[6], result[7]));
    }

    @Test
    public void eachHandHasItsCodeStrengthAndPay()
    {
        assertHand("2C 7D 9C JH 4S KD 6H", "KD JH 9C 7D 6H", 0, 13, 0);
        assertHand("9C 2C 9D JH 4S KD 6H", "9D 9C KD JH 6H", 1, 9, 0);
        assertHand("JC JD 2C 9H 4S KD 6H", "JD JC KD 9H 6H", 2, 11, 1);
        assertHand("AS AH KS KH 2C 7D 9C", "AS AH KS KH 9C", 3, 14, 2);
        assertHand("7S 7H 7D 2C 9C JH 4S", "7S 7H 7D JH 9C", 4, 7, 3);
        assertHand("5S 6H 7D 8C 9S 2H KC", "9S 8C 7D 6H 5S", 5, 9, 4);
        assertHand("2S 5S 9S JS KS 3H 4D", "KS JS 9S 5S 2S", 6, 13, 6);
        assertHand("AS AH AD KS KH 7D 9C", "AS AH AD KS KH", 7, 14, 9);
        assertHand("9S 9H 9D 9C 2S 5H KD", "9S 9H 9D 9C KD", 8, 9, 25);
        assertHand("9H TH JH QH KH 2S 3C", "KH QH JH TH 9H", 9, 13, 50);
        assertHand("AH KH QH JH TH 2S 3C", "AH KH QH JH TH", 10, 14, 250);
    }

    @Test
    public void bestFiveOfSevenWins()
    {
        // ace-low straight: the ace counts as 1
        assertHand("AS 2H 3D 4C 5S 9H KC", "5S 4C 3D 2H AS", 5, 5, 4);
        assertHand("AS 2H 3D 4C 5S 6H KC", "6H 5S 4C 3D 2H", 5, 6, 4);
        // royal flush over the straight flush, flush over the pair, the best two of three pairs
        assertHand("9H AH KH QH JH TH 2S", "AH KH QH JH TH", 10, 14, 250);
        assertHand("2S 2H 5S 9S JS KS 4D", "KS JS 9S 5S 2S", 6, 13, 6);
        assertHand("2S 2H 5S 5H QD QC 4D", "QD QC 5S 5H 4D", 3, 12, 2);
        assertHand("7S 7H 7D 2C 2D 5H 5D", "7S 7H 7D 5H 5D", 7, 7, 9);
    }

    @Test
    public void faceDownCardsAreSkipped()
    {
        assertHand("AS AH KS KH 2C - -", "AS AH KS KH 2C", 3, 14, 2);
        assertHand("QS 7D 9C JH 4S 5D -", "QS JH 9C 7D 5D", 0, 12, 0);
    }
}
