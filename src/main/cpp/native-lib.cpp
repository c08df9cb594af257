// Native card logic for the video poker game: dealing, hand scoring and
// generators that deal a chosen poker hand.
//
// A card is a code 0..51: suit = code / 13, rank = code % 13 with 0 = ace,
// 1 = king, ... 12 = two. A negative value is a card still face down.

#include <jni.h>
#include <algorithm>
#include <numeric>
#include <random>
#include <vector>

namespace {

// Pay multiplier for each hand code 0..10.
const int kPay[11] = {0, 0, 1, 2, 3, 4, 6, 9, 25, 50, 250};

// Hand codes.
enum { HIGH = 0, LOW_PAIR, HIGH_PAIR, TWO_PAIR, THREE, STRAIGHT, FLUSH,
       FULL_HOUSE, FOUR, STRAIGHT_FLUSH, ROYAL };

std::mt19937 &rng() {
    thread_local std::mt19937 gen{std::random_device{}()};
    return gen;
}

int randInt(int lo, int hi) {
    return std::uniform_int_distribution<int>(lo, hi)(rng());
}

// Strength of a card: 2 for a two up to 14 for an ace.
int strength(int code) { return 14 - code % 13; }

// Card code from a strength (1 or 14 both mean ace) and a suit.
int cardOf(int str, int suit) { return suit * 13 + (str == 1 ? 0 : 14 - str); }

struct Hand {
    int cards[5];  // ordered cards, -1 where fewer than five were shown
    int code;      // hand code 0..10
    int high;      // strength of the combination's highest card
    long key;      // comparison key, larger is better
};

// Scores up to five cards. The cards are ordered by how many of their rank
// there are, then by strength, which puts the combination first.
Hand evalFive(const int *c, int n) {
    int cnt[15] = {0};
    std::vector<int> v(c, c + n);
    for (int x : v) cnt[strength(x)]++;
    std::sort(v.begin(), v.end(), [&](int a, int b) {
        int sa = strength(a), sb = strength(b);
        if (cnt[sa] != cnt[sb]) return cnt[sa] > cnt[sb];
        if (sa != sb) return sa > sb;
        return a < b;
    });

    bool flush = n == 5, straight = false, aceLow = false;
    for (int i = 1; i < n; i++)
        if (v[i] / 13 != v[0] / 13) flush = false;
    if (n == 5 && cnt[strength(v[0])] == 1) {
        int s0 = strength(v[0]);
        if (s0 - strength(v[4]) == 4) straight = true;
        else if (s0 == 14 && strength(v[1]) == 5) straight = aceLow = true;
    }
    // For 5-4-3-2-A the ace goes last and counts as 1.
    if (aceLow) std::rotate(v.begin(), v.begin() + 1, v.end());

    int first = n > 0 ? cnt[strength(v[0])] : 0;
    int second = first < n ? cnt[strength(v[first])] : 0;
    int high = n > 0 ? (aceLow ? 5 : strength(v[0])) : 0;

    int code;
    if (straight && flush) code = high == 14 ? ROYAL : STRAIGHT_FLUSH;
    else if (first == 4) code = FOUR;
    else if (first == 3 && second == 2) code = FULL_HOUSE;
    else if (flush) code = FLUSH;
    else if (straight) code = STRAIGHT;
    else if (first == 3) code = THREE;
    else if (first == 2 && second == 2) code = TWO_PAIR;
    else if (first == 2) code = high >= 11 ? HIGH_PAIR : LOW_PAIR;
    else code = HIGH;

    Hand h;
    // Both pair codes are one poker category when comparing hands.
    h.key = code == HIGH_PAIR ? LOW_PAIR : code;
    for (int i = 0; i < 5; i++) {
        h.cards[i] = i < n ? v[i] : -1;
        int s = i < n ? strength(v[i]) : 0;
        if (aceLow && i == 4) s = 1;
        h.key = h.key * 15 + s;
    }
    h.code = code;
    h.high = high;
    return h;
}

// Best five-card hand among the face-up cards of the first seven entries.
Hand bestHand(const int *in, int len) {
    std::vector<int> c;
    for (int i = 0; i < len && i < 7; i++)
        if (in[i] >= 0 && in[i] < 52) c.push_back(in[i]);
    int m = (int)c.size();
    if (m <= 5) return evalFive(c.data(), m);

    Hand best{};
    best.key = -1;
    int pick[5];
    // Try every choice of five cards out of the six or seven shown.
    for (int a = 0; a < m; a++)
        for (int b = a + 1; b < m; b++)
            for (int d = b + 1; d < m; d++)
                for (int e = d + 1; e < m; e++)
                    for (int f = e + 1; f < m; f++) {
                        pick[0] = c[a]; pick[1] = c[b]; pick[2] = c[d];
                        pick[3] = c[e]; pick[4] = c[f];
                        Hand h = evalFive(pick, 5);
                        if (h.key > best.key) best = h;
                    }
    return best;
}

// Lays out a deal of 13 entries: the seven table cards, two exchange cards,
// two bonus cards and the bonus scores. The cards in `fixed` come first in
// the seven, the rest is random, and then the seven are shuffled.
std::vector<int> deal(const std::vector<int> &fixed) {
    std::vector<int> deck(52);
    std::iota(deck.begin(), deck.end(), 0);
    std::shuffle(deck.begin(), deck.end(), rng());
    std::vector<int> out(fixed);
    for (int x : deck)
        if (out.size() < 11 && std::find(out.begin(), out.end(), x) == out.end())
            out.push_back(x);
    std::shuffle(out.begin(), out.begin() + 7, rng());
    out.push_back(strength(out[9]));
    out.push_back(strength(out[10]));
    return out;
}

// A random suit for each of n cards, or one random suit for all of them.
std::vector<int> suits(int n, bool same) {
    std::vector<int> s(n, randInt(0, 3));
    if (!same)
        for (int &x : s) x = randInt(0, 3);
    return s;
}

// k cards of one strength, in k different random suits.
void addSet(std::vector<int> &out, int str, int k) {
    int su[4] = {0, 1, 2, 3};
    std::shuffle(su, su + 4, rng());
    for (int i = 0; i < k; i++) out.push_back(cardOf(str, su[i]));
}

// Two different strengths picked from lo..hi.
void twoStrengths(int lo, int hi, int &a, int &b) {
    a = randInt(lo, hi);
    do b = randInt(lo, hi); while (b == a);
}

// Builds the cards that make the target hand, then deals around them and
// redraws until the seven table cards score exactly the target code.
std::vector<int> makeHand(int target) {
    for (;;) {
        std::vector<int> f;
        int a, b;
        switch (target) {
        case LOW_PAIR: addSet(f, randInt(2, 10), 2); break;
        case HIGH_PAIR: addSet(f, randInt(11, 14), 2); break;
        case TWO_PAIR:
            twoStrengths(2, 14, a, b);
            addSet(f, a, 2); addSet(f, b, 2);
            break;
        case THREE: addSet(f, randInt(2, 14), 3); break;
        case FULL_HOUSE:
            twoStrengths(2, 14, a, b);
            addSet(f, a, 3); addSet(f, b, 2);
            break;
        case FOUR: addSet(f, randInt(2, 14), 4); break;
        case FLUSH: {
            std::vector<int> r(13);
            std::iota(r.begin(), r.end(), 2);
            std::shuffle(r.begin(), r.end(), rng());
            int s = randInt(0, 3);
            for (int i = 0; i < 5; i++) f.push_back(cardOf(r[i], s));
            break;
        }
        default: {  // straight, straight flush, royal flush
            int high = target == ROYAL ? 14
                     : target == STRAIGHT_FLUSH ? randInt(5, 13) : randInt(5, 14);
            std::vector<int> s = suits(5, target != STRAIGHT);
            for (int i = 0; i < 5; i++) f.push_back(cardOf(high - i, s[i]));
            break;
        }
        }
        std::vector<int> out = deal(f);
        if (bestHand(out.data(), 7).code == target) return out;
    }
}

jintArray toJava(JNIEnv *env, const int *v, int n) {
    jintArray arr = env->NewIntArray(n);
    if (arr == nullptr) return nullptr;
    env->SetIntArrayRegion(arr, 0, n, v);
    return arr;
}

jintArray handToJava(JNIEnv *env, int target) {
    std::vector<int> v = makeHand(target);
    return toJava(env, v.data(), (int)v.size());
}

}  // namespace

extern "C" {

JNIEXPORT jintArray JNICALL
Java_com_telvabex_game_videopoker7_Game_getRandomHand(JNIEnv *env, jobject) {
    std::vector<int> v = deal({});
    return toJava(env, v.data(), (int)v.size());
}

// needExchanges 0 gives a paying pair (jacks or better), 1 a pair of 2 to 10.
JNIEXPORT jintArray JNICALL
Java_com_telvabex_game_videopoker7_Game_getPair(JNIEnv *env, jobject, jint need) {
    return handToJava(env, need == 0 ? HIGH_PAIR : LOW_PAIR);
}

JNIEXPORT jintArray JNICALL
Java_com_telvabex_game_videopoker7_Game_getDoublePair(JNIEnv *env, jobject, jint) {
    return handToJava(env, TWO_PAIR);
}

JNIEXPORT jintArray JNICALL
Java_com_telvabex_game_videopoker7_Game_getThreeOfKind(JNIEnv *env, jobject, jint) {
    return handToJava(env, THREE);
}

JNIEXPORT jintArray JNICALL
Java_com_telvabex_game_videopoker7_Game_getStraight(JNIEnv *env, jobject, jint) {
    return handToJava(env, STRAIGHT);
}

JNIEXPORT jintArray JNICALL
Java_com_telvabex_game_videopoker7_Game_getFlush(JNIEnv *env, jobject, jint) {
    return handToJava(env, FLUSH);
}

JNIEXPORT jintArray JNICALL
Java_com_telvabex_game_videopoker7_Game_getFullHouse(JNIEnv *env, jobject, jint) {
    return handToJava(env, FULL_HOUSE);
}

JNIEXPORT jintArray JNICALL
Java_com_telvabex_game_videopoker7_Game_getFourOfKind(JNIEnv *env, jobject, jint) {
    return handToJava(env, FOUR);
}

JNIEXPORT jintArray JNICALL
Java_com_telvabex_game_videopoker7_Game_getStraightFlush(JNIEnv *env, jobject, jint) {
    return handToJava(env, STRAIGHT_FLUSH);
}

JNIEXPORT jintArray JNICALL
Java_com_telvabex_game_videopoker7_Game_getRoyalFlush(JNIEnv *env, jobject, jint) {
    return handToJava(env, ROYAL);
}

// Returns the five best cards, the hand code, its high strength and its pay.
JNIEXPORT jintArray JNICALL
Java_com_telvabex_game_videopoker7_Game_getBestHand(JNIEnv *env, jobject, jintArray cards) {
    int len = cards ? env->GetArrayLength(cards) : 0;
    std::vector<jint> buf(len > 0 ? len : 1);
    if (len > 0) env->GetIntArrayRegion(cards, 0, len, buf.data());
    Hand h = bestHand(buf.data(), len);
    int out[8] = {h.cards[0], h.cards[1], h.cards[2], h.cards[3], h.cards[4],
                  h.code, h.high, kPay[h.code]};
    return toJava(env, out, 8);
}

}  // extern "C"
