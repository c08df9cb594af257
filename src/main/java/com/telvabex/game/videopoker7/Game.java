/*
 * Keeps the session counters (bankroll, bet, pot and round) and exposes hand-producing and
 * hand-evaluating methods implemented in the native library "native-lib". The constructor calls
 * reset, so a new object and a reset one start from the same values. check is a self-test. It
 * calls each generator with needExchanges 0 and then 1, passes the hand to getBestHand, and
 * compares element 5 of the result with an expected code. It returns true only if every case
 * matches.
 */
package com.telvabex.game.videopoker7;

public class Game {

	public final int _maxRound = 25;
	public final int _firstBankroll = 25;
	public int _handSize = 7;
	public int _resultSize = 5;

	/**
	 * Only _round has an explicit initializer, but the constructor's call to reset assigns all
	 * four, with _bankroll starting at 25.
	 */
	public int _bankroll, _bet, _pot, _round = 0;
	public int _flop = 4, _turn = 5, _river = 6, _exchange1 = 7,
			_exchange2 = 8, _bonus1 = 9, _bonus2 = 10, _bonusScore1 = 11,
			_bonusScore2 = 12;

	public Game() {
		reset();
	}

	public void reset() {
		_bankroll = _firstBankroll;
		_bet = 0;
		_pot = 0;
		_round = 0;
	}

	static {
		// This runs once, when the class is initialized. If the library cannot be loaded,
		// UnsatisfiedLinkError is thrown and none of the native methods below can be used.
		System.loadLibrary("native-lib");
	}

	public native int[] getRandomHand();

	public native int[] getPair(int needExchanges);

	public native int[] getDoublePair(int needExchanges);

	public native int[] getThreeOfKind(int needExchanges);

	public native int[] getStraight(int needExchanges);

	public native int[] getFlush(int needExchanges);

	public native int[] getFullHouse(int needExchanges);

	public native int[] getFourOfKind(int needExchanges);

	public native int[] getStraightFlush(int needExchanges);

	public native int[] getRoyalFlush(int needExchanges);

	/**
	 * check reads index 5 of the array this method returns, so it relies on the result having at
	 * least six elements.
	 */
	public native int[] getBestHand(int[] cards);

	/**
	 * outString needs at least one slot. Each mismatch overwrites its first element, so after
	 * several failures only the last message remains, and nothing is written when all cases pass.
	 */
	public boolean check(String[] outString) {
		boolean rez = false;
		int checks = 0;
		int k[] = getPair(0);
		k = getBestHand(k);
		if (k[5] == 2) {
			checks++;
		} else {
			outString[0] = "Expected 2, found " + k[5];
		}
		// For this case the expected code is 1, unlike the 2 expected for getPair(0) above.
		k = getPair(1);
		k = getBestHand(k);
		if (k[5] == 1) {
			checks++;
		} else {
			outString[0] = "Expected 1, found " + k[5];
		}
		k = getDoublePair(0);
		k = getBestHand(k);
		if (k[5] == 3) {
			checks++;
		} else {
			outString[0] = "Expected 3, found " + k[5];
		}
		k = getDoublePair(1);
		k = getBestHand(k);
		if (k[5] == 3) {
			checks++;
		} else {
			outString[0] = "Expected 3, found " + k[5];
		}
		k = getThreeOfKind(0);
		k = getBestHand(k);
		if (k[5] == 4) {
			checks++;
		} else {
			outString[0] = "Expected 4, found " + k[5];
		}
		k = getThreeOfKind(1);
		k = getBestHand(k);
		if (k[5] == 4) {
			checks++;
		} else {
			outString[0] = "Expected 4, found " + k[5];
		}
		k = getStraight(0);
		k = getBestHand(k);
		if (k[5] == 5) {
			checks++;
		} else {
			outString[0] = "Expected 5, found " + k[5];
		}
		k = getStraight(1);
		k = getBestHand(k);
		if (k[5] == 5) {
			checks++;
		} else {
			outString[0] = "Expected 5, found " + k[5];
		}
		k = getFlush(0);
		k = getBestHand(k);
		if (k[5] == 6) {
			checks++;
		} else {
			outString[0] = "Expected 6, found " + k[5];
		}
		k = getFlush(1);
		k = getBestHand(k);
		if (k[5] == 6) {
			checks++;
		} else {
			outString[0] = "Expected 6, found " + k[5];
		}
		k = getFullHouse(0);
		k = getBestHand(k);
		if (k[5] == 7) {
			checks++;
		} else {
			outString[0] = "Expected 7, found " + k[5];
		}
		k = getFullHouse(1);
		k = getBestHand(k);
		if (k[5] == 7) {
			checks++;
		} else {
			outString[0] = "Expected 7, found " + k[5];
		}
		k = getFourOfKind(0);
		k = getBestHand(k);
		if (k[5] == 8) {
			checks++;
		} else {
			outString[0] = "Expected 8, found " + k[5];
		}
		k = getFourOfKind(1);
		k = getBestHand(k);
		if (k[5] == 8) {
			checks++;
		} else {
			outString[0] = "Expected 8, found " + k[5];
		}
		k = getStraightFlush(0);
		k = getBestHand(k);
		if (k[5] == 9) {
			checks++;
		} else {
			outString[0] = "Expected 9, found " + k[5];
		}
		k = getStraightFlush(1);
		k = getBestHand(k);
		if (k[5] == 9) {
			checks++;
		} else {
			outString[0] = "Expected 9, found " + k[5];
		}
		k = getRoyalFlush(0);
		k = getBestHand(k);
		if (k[5] == 10) {
			checks++;
		} else {
			outString[0] = "Expected 10, found " + k[5];
		}
		k = getRoyalFlush(1);
		k = getBestHand(k);
		if (k[5] == 10) {
			checks++;
		} else {
			outString[0] = "Expected 10, found " + k[5];
		}
		// 18 is the number of cases above: nine generators, each called with needExchanges 0 and
		// 1. A single mismatch leaves rez false.
		if (checks == 18) {
			rez = true;
		}
		return rez;
	}
}
