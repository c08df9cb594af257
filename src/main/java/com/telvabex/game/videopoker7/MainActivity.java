/*
 * Runs a seven-card video poker game: the player stakes chips into a pot, is dealt two hand cards
 * and a three-card flop, may swap one hand card before the turn and again before the river, and is
 * paid the pot times the multiplier of the best hand, with an optional double-or-nothing bonus
 * card draw. Touch listeners check the shared _availableBoard flag before acting, and the end
 * callbacks of card flips and dialog slides move the game on through postDialogAnimation, so a
 * step continues only after its animation has finished. Player accounts, rankings and scores go to
 * a web service through two AsyncTask classes, whose results come back on the main thread into
 * getHttpResponse and getHttpUploadResponse. User details and a game in progress are kept in a
 * private text file with a checksum line, and scores that could not be sent while offline are
 * appended to a second file that is uploaded once the network returns.
 */
package com.telvabex.game.videopoker7;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Main module
//
// Main methods:
// - checkNetwork(): check if network is available to retrieve and send informations
// - getHttpResponse(), getHttpUploadResponse(): analyze server responses
// - SendHttpUploadRequest(): send previous failed score if network is available
// - userLoad(): load information from a local file
// - userSave(): save information in a local file
// - scoreSave(): save score in a local file
// - visibility of boards and their dialogs boxes
// - manage animation of objects & main algorithm
//

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class MainActivity extends AppCompatActivity
{
    /**
     * Sent as the gameid parameter and added into the offsets of request keys and of the
     * saved-game checksum, so changing it makes every previously saved game fail its checksum in
     * userLoad.
     */
    private final int _gameId = 51504;
    /**
     * Shown as the action bar subtitle and written as the second line of the user file; userLoad
     * reads that line back but never compares it.
     */
    private final String _version="v1.0.e";
    /**
     * Base address of the web service; sendHttpRequest appends "?action=" plus the HTTP_ACTION
     * ordinal, and the score upload posts to it with no query string.
     */
    private final String _httpServeur="http://game-server.example/videopoker7/index.php"; // http server
    /**
     * Formatted once when the activity object is built, so every request and file line of one
     * session carries the launch time rather than the time of the event.
     */
    private final String _date=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    /**
     * Private file holding user details and, optionally, the game in progress; rewritten in full
     * by userSave.
     */
    private final String _userFilename = "game_user.txt";
    /**
     * Private file collecting one line per score that could not be sent while offline; appended by
     * scoreSave and deleted after a successful upload.
     */
    private final String _scoreFilename = "game_score.txt";
    // User
    private String _username, _password, _email, _emailTmp, _usernameTmp,
                   _passwordTmp, _encodedPasswordTmp, _newPasswordTmp, _newEncodedPasswordTmp;
    /**
     * Both stay -1 until a GET_PLAYER, CREATE_PLAYER or SET_SCORE response fills them, and return
     * to -1 when the account is deleted; the rank table uses them to decide whether to add the
     * player's own row.
     */
    int _playerRank=-1, _playerBestScore=-1;
    // Part of the board
    private int _currentIndex = -1;
    /**
     * Card that currently carries the border image, kept so the border can be removed when another
     * card is chosen.
     */
    private ImageButton _currentCard;
    /**
     * Screen size in pixels, computed in boardInit; every dialog, card, chip and button size is
     * derived from these two values.
     */
    private float _xScreenSize, _yScreenSize;
    GridLayout _lGrid;
    private GridLayout _gUserConnection, _gUserEdition, _gUserCreation, _gConfirm, _gInformation,
            _gHelp, _gResult, _gBonus, _gRank;
    private LinearLayout _lGameUserAction, _lMoving, _lUserConnection, _lUserEdition, _lUserCreation,
            _lConfirm, _lInformation, _lHelp, _lResult, _lBonus, _lRank;
    ConstraintLayout _mainFrame;
    FrameLayout _fAnnonceTop;
    private ScrollView _sHelp;
    /**
     * Vertical offset each dialog grid slides to, as a fraction of screen height; negative values
     * move up, positive ones down, e.g. -0.5 on a 1920 px screen gives -960 px.
     */
    private float _translateHelp, _translateUC, _translateUE, _translateUCr,
            _translateConfirm, _translateInformation, _translateRes, _translateBonus, _translateRank;
    private Button _bAbortUC, _bBackUC, _bAbortUE, _bBackUE, _bAbortUCr, _bBackUCr, _bOKHelp,
            _bLeaveTable, _bOKInformation, _bOKConfirm, _bBackConfirm, _bOKBonus, _bRankOK, _bRank;
    private Button _bHelp, _bConnection, _bCheck, _bExchange, _bConnectUser, _bUpdateUser, _bDeleteUser,
            _bCreateUser, _bBonus, _bBackResult;
    /**
     * boardInit fills _iHand with the two player cards at 0 and 1, the flop at 2 to 4, the turn at
     * 5 and the river at 6; _iResult shows the five best cards and _iBonus the computer and player
     * bonus cards.
     */
    private ImageButton[] _iHand = new ImageButton[7], _iResult = new ImageButton[5], _iBonus = new ImageButton[2];
    private EditText _eLoginUC, _ePasswordUC, _eOldPasswordUE, _eNewPasswordUE, _eConfirmUE, _eEmailUE,
            _eLoginUCr, _ePasswordUCr, _eConfirmUCr, _eEmailUCr;
    private TextView _tResult, _tBetRes, _tResultRes, _tPotRes, _tInformation, _tConfirm, _tNewUser,
            _tPasswordLost, _tResultBonus;
    TextView _tStartGame, _tRestoreGame;
    int _nbRankRow;
    TextView[] _tRankNumberRow, _tRankScoreRow, _tRankPlayerRow;
    // Animate chips
    private ImageView[] _iChipEmpty = new ImageView[8], _iChip = new ImageView[8], _iPot = new ImageView[12];
    /**
     * While true, any further information message is dropped rather than queued; only the
     * information OK button clears it.
     */
    private boolean _informationDialogIsOpen=false;
    /**
     * Number of chip animations in flight: up to _maxMovingChip may travel to the pot at once,
     * while a chip goes back to the bankroll only when none is moving; _movingChipIndex picks the
     * next moving view in turn.
     */
    private int _nbMovingChip=0, _maxMovingChip=3, _movingChipIndex=0;
    private ImageView[] _iMovingChip = new ImageView[_maxMovingChip];
    private float[] _movingPotTargetX = new float[12],
                    _movingPotTargetY = new float[12],
                    _movingBankrollTargetX = new float[8],
                    _movingBankrollTargetY = new float[8];
    /**
     * Screen position of the _lMoving layer, used as origin for every chip target; x equal to 0
     * means the positions have not been measured yet.
     */
    private int[] _movingZero = {0,0};
    // Annonce (commercial and personal bottom and top display)
    private AdView _adView1, _adView2;
    private ImageView[] _personalAnnonceTop, _personalAnnonceBottom;
    private int _nbPersonalAnnonce;
    // Game
    private boolean _availableBoard=false, _availableBoardWhenClosed;
    /**
     * Hand names indexed by the category value in _bestHand[5], filled in boardInit from string
     * resources.
     */
    private String[] _resultList = new String[11];
    /**
     * Chip denominations in the same order as _iChip, whose view tags carry these indexes as text;
     * _potChipIndex holds per pot slot the chip index, -1 for empty or -2 while a chip is flying
     * to it.
     */
    private int[] _chipValue = {1,5,10,25,50,100,500,1000},
                  _potChipIndex = new int[12];
    private int _nbChipInPot = 0;
    private Game _game;
    private TextView _tRoundValue, _tBankrollValue, _tPotValue, _tUsername;
    /**
     * Current step of the play; gameRun acts on it and sets the next one, and the touch listeners
     * allow chips and card selection only in certain steps.
     */
    private STEP_GAME _stepGame = STEP_GAME.START;
    /**
     * Card faces indexed by card value, see the table in boardInit; the three single drawables are
     * the card back and the two network icons.
     */
    private Drawable[] _card;
    private Drawable _unknownCard, _wifiOn, _wifiOff;
    /**
     * _workHand is the seven card values on screen; its negative starting values lie outside
     * _card, so getDrawableCard shows them as card backs. _bestHand comes from getBestHand: its
     * first _resultSize entries are the best cards, [5] the hand category and [7] the pot
     * multiplier.
     */
    private int[] _randomHand, _bestHand, _workHand = {-1, -3, -5, -7, -9, -11, -13};
    /**
     * _leaveTableRequired is set when the bankroll or the rounds run out so Leave skips its
     * confirmation; _savedPlayGameAvailable is set by userLoad when the checksum matches;
     * _initWhenDisplayOK lets chip positions be measured once, after layout.
     */
    private boolean _leaveTableRequired=false, _savedPlayGameAvailable=false, _initWhenDisplayOK = true;
    private SoundPool _soundPool;
    private int _soundSelectId, _soundClickId, _soundLostId, _soundClapId, _soundDialogId;
    /**
     * Last web action and the URL built for it; getHttpResponse reads the action to interpret the
     * reply, and the HTTP_RETRY confirmation sends it again.
     */
    private HTTP_ACTION _httpAction;
    private String _httpUrl;
    /**
     * Each set while its request is in flight so a second request of the same kind is refused
     * instead of overlapping.
     */
    private boolean _sending=false, _uploading=false;
    /**
     * Set when the confirm dialog's text is set, and read by its OK and Back buttons to decide
     * what to do.
     */
    private CONFIRM _confirmAction;

    /**
     * The ordinal of each value is sent as the action number and added into key offsets, e.g.
     * GET_RANK is 5 and SET_SCORE is 6, so reordering or inserting values changes what the server
     * receives.
     */
    private enum HTTP_ACTION {CHECK_PLAYER, GET_PLAYER, UPDATE_PLAYER, CREATE_PLAYER,
                              DELETE_PLAYER, GET_RANK, SET_SCORE, RESET_PASSWORD};
    /**
     * Steps of one play in order: START shows backs, HAND_FLOP deals, EXCHANGE1 and EXCHANGE2
     * allow one swap each before TURN and RIVER, BONUS runs the bonus draw.
     */
    private enum STEP_GAME {START, HAND_FLOP, EXCHANGE1, TURN, EXCHANGE2, RIVER,
                            BONUS, END};
    /**
     * Work that postDialogAnimation runs after a card flip or dialog slide ends, which is how the
     * game advances without blocking calls.
     */
    private enum ANIMATION_ACTION {NO_ACTION, MANAGE_BONUS_STEP2, MANAGE_BONUS_STEP3,
                                   MANAGE_PARTIAL_RESULT, MANAGE_RESULT};
    /**
     * Meaning of the pending confirm dialog, stored in _confirmAction.
     */
    private enum CONFIRM {LEAVE_TABLE, DELETE_PLAYER, HTTP_RETRY, UPLOAD_RETRY,
                          GAME_FAILED, RESET_PASSWORD, GAME_START};

    public MainActivity()
    {
        // Must match the three personal banner views wired in annonceInit, and is set here because
        // annonceInit sizes its arrays from it.
        _nbPersonalAnnonce = 3;
    }

    // SYSTEM
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Created before boardInit because userLoad, called from there, writes the saved game
        // straight into _game.
        _game = new Game();
        // boardInit creates _bConnection, the network icons and the sound pool, which checkNetwork
        // and the dialogs need.
        boardInit();
        // Ad views must exist before checkNetwork, which switches between the commercial and the
        // personal banners.
        annonceInit();
        // Sets the network icon, chooses the banners and tries to upload scores saved while
        // offline.
        checkNetwork();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Frees the sounds loaded in boardInit.
        _soundPool.release();
    }

    // Initialization
    private void boardInit()
    {
        // up menu
        ActionBar mActionBar = getSupportActionBar();
        // Shows the version under the title in the action bar.
        mActionBar.setSubtitle(_version);
        mActionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#A06405")));

        // Default guest account; the password equals the guest name, and isDefaultUser recognises
        // this state by the name alone. userLoad below may replace all three values.
        _username = getResources().getString(R.string.guest);
        _password = _username;
        _email = getResources().getString(R.string.one_character);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Load sounds
        _soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        _soundSelectId = _soundPool.load(this, R.raw.select, 4);
        _soundClickId = _soundPool.load(this, R.raw.select, 5);
        _soundLostId = _soundPool.load(this, R.raw.lost, 2);
        _soundClapId = _soundPool.load(this, R.raw.clap, 1);
        _soundDialogId = _soundPool.load(this, R.raw.click, 6);

        // Pixels are dp times density, e.g. 360 dp at density 3 gives 1080 px; the text size is 4
        // % of that width turned back to sp, 1080 * 0.04 / 3 = 14.4, so small text is 10.8 and
        // titles 18.72.
        _xScreenSize = getResources().getConfiguration().screenWidthDp *
                       getResources().getDisplayMetrics().density;
        _yScreenSize = getResources().getConfiguration().screenHeightDp *
                       getResources().getDisplayMetrics().density;
        float textSize = _xScreenSize * 0.04f / getResources().getDisplayMetrics().scaledDensity,
              smallTextSize = textSize * 0.75f,
              titleTextSize = textSize * 1.3f;

        // Rank
        _mainFrame = (ConstraintLayout)findViewById(R.id.mainFrame);
        // Each dialog layout is inflated without a parent and added to the main frame, which gives
        // it layout parameters that the next lines can resize to the full screen.
        _lRank = (LinearLayout)getLayoutInflater().inflate(R.layout.rank, null);
        _mainFrame.addView(_lRank);
        _lRank.getLayoutParams().width = (int)_xScreenSize;
        _lRank.getLayoutParams().height = (int)_yScreenSize;
        _translateRank = _yScreenSize*-0.2f;
        _gRank = (GridLayout)findViewById(R.id.gRank);
        TextView tRankTitle = (TextView)findViewById(R.id.tRank);
        tRankTitle.setTextSize(titleTextSize);
        // ranks display
        _nbRankRow = 15;
        _tRankNumberRow = new TextView[_nbRankRow];
        _tRankScoreRow = new TextView[_nbRankRow];
        _tRankPlayerRow = new TextView[_nbRankRow];
        LayoutInflater inflater = getLayoutInflater();
        // Columns 0, 1 and 2 are the rank number, the score and the player name.
        for (int i = 0; i < _nbRankRow; i++)
        {
            inflateRank(inflater, i, 0, _tRankNumberRow, textSize);
            inflateRank(inflater, i, 1, _tRankScoreRow, textSize);
            inflateRank(inflater, i, 2, _tRankPlayerRow, textSize);
        }
        // Help
        _lHelp = (LinearLayout)getLayoutInflater().inflate(R.layout.help, null);
        _mainFrame.addView(_lHelp);
        _lHelp.getLayoutParams().width = (int)_xScreenSize;
        _lHelp.getLayoutParams().height = (int)_yScreenSize;
        _translateHelp = _yScreenSize*-0.2f;
        _gHelp = (GridLayout)findViewById(R.id.gHelp);
        _sHelp = (ScrollView)findViewById(R.id.sHelp);
        // The help text scrolls inside 60 % of the screen height.
        _sHelp.getLayoutParams().height = (int)(_yScreenSize*0.6f);
        TextView tHelpTitle = (TextView)findViewById(R.id.tHelp);
        tHelpTitle.setTextSize(titleTextSize);
        // annonce
        _fAnnonceTop = (FrameLayout)findViewById(R.id.fAnnonceTop);
        // On screens up to 480 px wide the top banner frame is hidden and collapsed to zero height
        // to leave room for the board.
        if (_xScreenSize <= 480)
        {
            _fAnnonceTop.setVisibility(View.INVISIBLE);
            _fAnnonceTop.getLayoutParams().height = 0;
        }

        // Up part
        LinearLayout customActionBarView = (LinearLayout)getLayoutInflater().inflate(R.layout.top, null);
        ActionBar.LayoutParams lp1 = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                                                                ActionBar.LayoutParams.MATCH_PARENT,
                                                                Gravity.END);
        mActionBar.setCustomView(customActionBarView,lp1);
        mActionBar.setDisplayShowCustomEnabled(true);
        // isOnline puts one of these two icons on the connection button each time it checks the
        // network.
        _wifiOn = getResources().getDrawable(R.drawable.icon_wifi_on);
        _wifiOff = getResources().getDrawable(R.drawable.icon_wifi_off);

        // Main board
        _lGrid = (GridLayout)findViewById(R.id.gTable);
        _lGameUserAction = (LinearLayout)findViewById(R.id.lGameUserAction);
        // Each dialog below gets its own slide offset: the user dialogs and confirm slide up, the
        // result, bonus and information dialogs slide down.
        _lUserConnection = (LinearLayout)getLayoutInflater().inflate(R.layout.user_connection, null);
        _mainFrame.addView(_lUserConnection);
        _lUserConnection.getLayoutParams().width = (int)_xScreenSize;
        _lUserConnection.getLayoutParams().height = (int)_yScreenSize;
        _gUserConnection = (GridLayout)findViewById(R.id.gUserConnection);
        TextView tUserConnection = (TextView)findViewById(R.id.tUserConnection);
        tUserConnection.setTextSize(titleTextSize);
        _translateUC = _yScreenSize*-0.5f;
        _lUserEdition = (LinearLayout)getLayoutInflater().inflate(R.layout.user_edition, null);
        _mainFrame.addView(_lUserEdition);
        _lUserEdition.getLayoutParams().width = (int)_xScreenSize;
        _lUserEdition.getLayoutParams().height = (int)_yScreenSize;
        _gUserEdition = (GridLayout)findViewById(R.id.gUserEdition);
        TextView tUserEdition = (TextView)findViewById(R.id.tUserEdition);
        tUserEdition.setTextSize(titleTextSize);
        _translateUE = _yScreenSize*-0.4f;
        _lUserCreation = (LinearLayout)getLayoutInflater().inflate(R.layout.user_creation, null);
        _mainFrame.addView(_lUserCreation);
        _lUserCreation.getLayoutParams().width = (int)_xScreenSize;
        _lUserCreation.getLayoutParams().height = (int)_yScreenSize;
        _gUserCreation = (GridLayout)findViewById(R.id.gUserCreation);
        TextView tUserCreation = (TextView)findViewById(R.id.tUserCreation);
        tUserCreation.setTextSize(titleTextSize);
        _translateUCr = _yScreenSize*-0.4f;
        _lResult = (LinearLayout)getLayoutInflater().inflate(R.layout.result, null);
        _mainFrame.addView(_lResult);
        _lResult.getLayoutParams().width = (int)_xScreenSize;
        _lResult.getLayoutParams().height = (int)_yScreenSize;
        _gResult = (GridLayout)findViewById(R.id.gResult);
        _translateRes = _yScreenSize*0.2f;
        _lBonus = (LinearLayout)getLayoutInflater().inflate(R.layout.bonus, null);
        _mainFrame.addView(_lBonus);
        _lBonus.getLayoutParams().width = (int)_xScreenSize;
        _lBonus.getLayoutParams().height = (int)_yScreenSize;
        _gBonus = (GridLayout)findViewById(R.id.gBonus);
        _translateBonus = _yScreenSize*0.2f;
        // Layer in which the moving chips animate; its screen position becomes the origin in
        // initChipMoving.
        _lMoving = (LinearLayout)findViewById(R.id.lMoving);
        _lConfirm = (LinearLayout)getLayoutInflater().inflate(R.layout.confirm, null);
        _mainFrame.addView(_lConfirm);
        _lConfirm.getLayoutParams().width = (int)_xScreenSize;
        _lConfirm.getLayoutParams().height = (int)_yScreenSize;
        _gConfirm = (GridLayout)findViewById(R.id.gConfirm);
        _translateConfirm = _yScreenSize*-0.6f;
        _lInformation = (LinearLayout)getLayoutInflater().inflate(R.layout.information, null);
        _mainFrame.addView(_lInformation);
        _lInformation.getLayoutParams().width = (int)_xScreenSize;
        _lInformation.getLayoutParams().height = (int)_yScreenSize;
        _gInformation = (GridLayout)findViewById(R.id.gInformation);
        _translateInformation = _yScreenSize*0.4f;

        // Collected only so one loop can size their text; the assignments inside the initializer
        // also fill the fields used elsewhere.
        TextView[] tOther = {
                (_tUsername = (TextView)findViewById(R.id.tUsername)), // user
                (TextView)findViewById(R.id.tFlop), (TextView)findViewById(R.id.tTurn), (TextView)findViewById(R.id.tRiver), // common hand
                (TextView)findViewById(R.id.tPot), (_tPotValue = (TextView)findViewById(R.id.tPotValue)), // bankroll container
                (TextView)findViewById(R.id.tMyHand), // player hand
                (TextView)findViewById(R.id.tBankroll), (_tBankrollValue = (TextView)findViewById(R.id.tBankrollValue)), // my bankroll
                (_tInformation = (TextView)findViewById(R.id.tInformation)), // information dialog box
                (_tConfirm = (TextView)findViewById(R.id.tConfirm)), // confirm dialog box
                (TextView)findViewById(R.id.tRule0),
                (_tNewUser = (TextView)findViewById(R.id.tNewUser)),
                (_tPasswordLost = (TextView)findViewById(R.id.tPasswordLost)),
                (_eLoginUC = (EditText)findViewById(R.id.eLoginUC)), // connection dialog box
                (_ePasswordUC = (EditText)findViewById(R.id.ePasswordUC)),
                (TextView)findViewById(R.id.tLoginUC),
                (TextView)findViewById(R.id.tPasswordUC),
                (TextView)findViewById(R.id.tOldPasswordUE), // update password
                (_eOldPasswordUE = (EditText)findViewById(R.id.eOldPasswordUE)),
                (TextView)findViewById(R.id.tNewPasswordUE),
                (_eNewPasswordUE = (EditText)findViewById(R.id.eNewPasswordUE)),
                (TextView)findViewById(R.id.tConfirmUE),
                (_eConfirmUE = (EditText)findViewById(R.id.eConfirmUE)),
                (TextView)findViewById(R.id.tEmailUE),
                (_eEmailUE = (EditText)findViewById(R.id.eEmailUE)),
                (TextView)findViewById(R.id.tLoginUCr), // user creation
                (_eLoginUCr = (EditText)findViewById(R.id.eLoginUCr)),
                (TextView)findViewById(R.id.tPasswordUCr),
                (_ePasswordUCr = (EditText)findViewById(R.id.ePasswordUCr)),
                (TextView)findViewById(R.id.tConfirmUCr),
                (_eConfirmUCr = (EditText)findViewById(R.id.eConfirmUCr)),
                (TextView)findViewById(R.id.tEmailUCr),
                (_eEmailUCr = (EditText)findViewById(R.id.eEmailUCr)),
                (_tResult = (TextView)findViewById(R.id.tResult)), // hand result
                (_tBetRes = (TextView)findViewById(R.id.tBetRes)), // result of the game
                (_tResultRes = (TextView)findViewById(R.id.tResultRes)),
                (_tPotRes = (TextView)findViewById(R.id.tPotRes)),
                (TextView)findViewById(R.id.tRuleBonus), // bonus game
                (TextView)findViewById(R.id.tPlayerCardBonus),
                (_tResultBonus = (TextView)findViewById(R.id.tResultBonus)),
                (TextView)findViewById(R.id.tRankNumberTitle), // rank
                (TextView)findViewById(R.id.tRankScoreTitle),
                (TextView)findViewById(R.id.tRankPlayerTitle),
                (TextView)findViewById(R.id.tRule1), // Help
                (TextView)findViewById(R.id.tRule2),
                (TextView)findViewById(R.id.tRule3),
                (TextView)findViewById(R.id.tRule4),
                (TextView)findViewById(R.id.tRule5),
                (TextView)findViewById(R.id.tRule6),
                (TextView)findViewById(R.id.tRule7),
                (TextView)findViewById(R.id.tRule8),
                (TextView)findViewById(R.id.tRule9),
                (TextView)findViewById(R.id.tRuleA),
                (TextView)findViewById(R.id.tRound), // round
                (_tRoundValue = (TextView)findViewById(R.id.tRoundValue))
            };
        // These three texts act as links and are handled by TextTouchListener.
        _tUsername.setOnTouchListener(new TextTouchListener());
        _tNewUser.setOnTouchListener(new TextTouchListener());
        _tPasswordLost.setOnTouchListener(new TextTouchListener());

        // score table of the bonus
        TextView[] tScore = {
                (TextView)findViewById(R.id.tBonus),
                (TextView)findViewById(R.id.tP), (TextView)findViewById(R.id.tPValue),
                (TextView)findViewById(R.id.tDP), (TextView)findViewById(R.id.tDPValue),
                (TextView)findViewById(R.id.tTK), (TextView)findViewById(R.id.tTKValue),
                (TextView)findViewById(R.id.tS), (TextView)findViewById(R.id.tSValue),
                (TextView)findViewById(R.id.tFl), (TextView)findViewById(R.id.tFlValue),
                (TextView)findViewById(R.id.tFH), (TextView)findViewById(R.id.tFHValue),
                (TextView)findViewById(R.id.tFK), (TextView)findViewById(R.id.tFKValue),
                (TextView)findViewById(R.id.tSF), (TextView)findViewById(R.id.tSFValue),
                (TextView)findViewById(R.id.tRF), (TextView)findViewById(R.id.tRFValue),
                (TextView)findViewById(R.id.tOther), (TextView)findViewById(R.id.tOtherValue)
            };

        // Entries 0 and 1 are decoration; every view from index 2 on is a chip or a pot slot and
        // gets the chip size below.
        ImageView[] tCard = {
                (ImageView)findViewById(R.id.iDecorsTop), // decors of the board game
                (ImageView)findViewById(R.id.iDecorsBottom),
                (_iPot[0] = (ImageView)findViewById(R.id.iPot00)), // Pot chips
                (_iPot[1] = (ImageView)findViewById(R.id.iPot10)),
                (_iPot[2] = (ImageView)findViewById(R.id.iPot20)),
                (_iPot[3] = (ImageView)findViewById(R.id.iPot01)),
                (_iPot[4] = (ImageView)findViewById(R.id.iPot11)),
                (_iPot[5] = (ImageView)findViewById(R.id.iPot21)),
                (_iPot[6] = (ImageView)findViewById(R.id.iPot02)),
                (_iPot[7] = (ImageView)findViewById(R.id.iPot12)),
                (_iPot[8] = (ImageView)findViewById(R.id.iPot22)),
                (_iPot[9] = (ImageView)findViewById(R.id.iPot03)),
                (_iPot[10] = (ImageView)findViewById(R.id.iPot13)),
                (_iPot[11] = (ImageView)findViewById(R.id.iPot23)),
                (_iChip[7] = (ImageView)findViewById(R.id.iChip1000)), // My Bankroll
                (_iChip[6] = (ImageView)findViewById(R.id.iChip500)),
                (_iChip[5] = (ImageView)findViewById(R.id.iChip100)),
                (_iChip[4] = (ImageView)findViewById(R.id.iChip50)),
                (_iChip[3] = (ImageView)findViewById(R.id.iChip25)),
                (_iChip[2] = (ImageView)findViewById(R.id.iChip10)),
                (_iChip[1] = (ImageView)findViewById(R.id.iChip5)),
                (_iChip[0] = (ImageView)findViewById(R.id.iChip1)),
                (_iChipEmpty[7] = (ImageView)findViewById(R.id.iChipEmpty1000)), // Empty Bankroll
                (_iChipEmpty[6] = (ImageView)findViewById(R.id.iChipEmpty500)),
                (_iChipEmpty[5] = (ImageView)findViewById(R.id.iChipEmpty100)),
                (_iChipEmpty[4] = (ImageView)findViewById(R.id.iChipEmpty50)),
                (_iChipEmpty[3] = (ImageView)findViewById(R.id.iChipEmpty25)),
                (_iChipEmpty[2] = (ImageView)findViewById(R.id.iChipEmpty10)),
                (_iChipEmpty[1] = (ImageView)findViewById(R.id.iChipEmpty5)),
                (_iChipEmpty[0] = (ImageView)findViewById(R.id.iChipEmpty1)),
                (_iMovingChip[0] = (ImageView)findViewById(R.id.iMovingChip0)), // chips moving between pot and bankroll
                (_iMovingChip[1] = (ImageView)findViewById(R.id.iMovingChip1)),
                (_iMovingChip[2] = (ImageView)findViewById(R.id.iMovingChip2))
            };
        // Pot slots send chips back to the bankroll, bankroll chips send chips to the pot.
        for (int i=0; i < _iPot.length; i++)
            _iPot[i].setOnTouchListener(new PotTouchListener());
        for (int i=0; i < _iChip.length; i++)
            _iChip[i].setOnTouchListener(new ChipTouchListener());

        // Collected only so the card views are assigned to _iHand, _iResult and _iBonus in one
        // place.
        ImageButton[] tButtonCard = {
                (_iHand[2] = (ImageButton)findViewById(R.id.iFlop1)), // common hand
                (_iHand[3] = (ImageButton)findViewById(R.id.iFlop2)),
                (_iHand[4] = (ImageButton)findViewById(R.id.iFlop3)),
                (_iHand[5] = (ImageButton)findViewById(R.id.iTurn)),
                (_iHand[6] = (ImageButton)findViewById(R.id.iRiver)),
                (_iHand[0] = (ImageButton)findViewById(R.id.iHand1)), // player hand
                (_iHand[1] = (ImageButton)findViewById(R.id.iHand2)),
                (_iResult[0] = (ImageButton)findViewById(R.id.iResult0)), // result of the game
                (_iResult[1] = (ImageButton)findViewById(R.id.iResult1)),
                (_iResult[2] = (ImageButton)findViewById(R.id.iResult2)),
                (_iResult[3] = (ImageButton)findViewById(R.id.iResult3)),
                (_iResult[4] = (ImageButton)findViewById(R.id.iResult4)),
                (_iBonus[0] = (ImageButton)findViewById(R.id.iComputerCard)), // bonus game
                (_iBonus[1] = (ImageButton)findViewById(R.id.iPlayerCard))
            };

        // Only the two player cards can be selected; the common cards take no touches.
        for (int i=0; i < 2; i++)
            _iHand[i].setOnTouchListener(new HandTouchListener());

        // Order matters: the first two buttons, help and connection, get a square size in the loop
        // below and every later one a wide size.
        Button[] bOther = {
                (_bHelp = (Button)findViewById(R.id.bHelp)), // user game action menu
                (_bConnection = (Button)findViewById(R.id.bConnection)),
                (_bCheck = (Button)findViewById(R.id.bCheck)), // game action menu
                (_bExchange = (Button)findViewById(R.id.bExchange)),
                (_bLeaveTable = (Button)findViewById(R.id.bLeaveTable)),
                (_bOKInformation = (Button)findViewById(R.id.bOKInformation)),
                (_bOKConfirm = (Button)findViewById(R.id.bOKConfirm)),
                (_bBackConfirm = (Button)findViewById(R.id.bBackConfirm)),
                (_bOKHelp = (Button)findViewById(R.id.bOKHelp)), // Help
                (_bBackUC = (Button)findViewById(R.id.bBackUC)), // connect user
                (_bAbortUC = (Button)findViewById(R.id.bAbortUC)),
                (_bConnectUser = (Button)findViewById(R.id.bConnectUC)),
                (_bBackUE = (Button)findViewById(R.id.bBackUE)), // edit user
                (_bAbortUE = (Button)findViewById(R.id.bAbortUE)),
                (_bUpdateUser = (Button)findViewById(R.id.bUpdateUser)),
                (_bDeleteUser = (Button)findViewById(R.id.bDeleteUser)),
                (_bBackUCr = (Button)findViewById(R.id.bBackUCr)), // create user
                (_bAbortUCr = (Button)findViewById(R.id.bAbortUCr)),
                (_bCreateUser = (Button)findViewById(R.id.bCreateUser)),
                (_bBonus = (Button)findViewById(R.id.bBonus)), // result and bonus
                (_bBackResult = (Button)findViewById(R.id.bBackResult)),
                (_bOKBonus = (Button)findViewById(R.id.bOKBonus)),
                (_bRank = (Button)findViewById(R.id.bRank)), // rank
                (_bRankOK = (Button)findViewById(R.id.bOKRank)),
            };

        // Starts with the result grid's own side margins, then adds each card's margins.
        ViewGroup.MarginLayoutParams ml = (ViewGroup.MarginLayoutParams)_gResult.getLayoutParams();
        int resultSpaceSize = ml.getMarginStart()+ml.getMarginEnd(), myHandSpaceSize = 0;
        // take into accout the space take by the different card & margins
        for (int i=0; i<_iResult.length; i++)
        {
            ml = (ViewGroup.MarginLayoutParams) _iHand[i+2].getLayoutParams();
            myHandSpaceSize += (ml.getMarginStart() + ml.getMarginEnd());
            ml = (ViewGroup.MarginLayoutParams)_iResult[i].getLayoutParams();
            resultSpaceSize += ml.getMarginStart() + ml.getMarginEnd();
        }
        // change the size for each card
        int myHandCardSize = (int)((_xScreenSize-myHandSpaceSize)/5.0f);
        for (int i=0; i<_iHand.length; i++)
        {
            _iHand[i].getLayoutParams().width = myHandCardSize;
            _iHand[i].getLayoutParams().height = (int) (myHandCardSize * 1.315f);
        }
        int resultCardSize = (int)((_xScreenSize-resultSpaceSize)/5.0f);
        for (int i=0; i<_iResult.length; i++)
        {
            _iResult[i].getLayoutParams().width = resultCardSize;
            _iResult[i].getLayoutParams().height = (int) (resultCardSize * 1.315f);
        }
        // this part is for the bonus card
        for (int i=0; i<_iBonus.length; i++)
        {
            // Bonus cards use the result card size because both sit in dialogs of the same width.
            _iBonus[i].getLayoutParams().width = resultCardSize;
            _iBonus[i].getLayoutParams().height = (int)(resultCardSize*1.315f);
        }
        // set the different chip size
        int chipSize = (int)(myHandCardSize*0.67f);
        // Starts at 2 to skip the two decoration images.
        for (int i=2; i<tCard.length; i++)
        {
            tCard[i].getLayoutParams().width = chipSize;
            tCard[i].getLayoutParams().height = chipSize;
        }
        // set font size for all buttons
        for (int i=0; i<bOther.length; i++)
        {
            bOther[i].setTextSize(smallTextSize);
            // change the button size
            if (i < 2)
            {
                bOther[i].getLayoutParams().width = (int)(_yScreenSize*0.065f);
                bOther[i].getLayoutParams().height = (int)(_yScreenSize*0.065f);
            }
            else {
                bOther[i].getLayoutParams().width = (int)(_xScreenSize*0.25f);
                bOther[i].getLayoutParams().height = (int)(_yScreenSize*0.045f);
            }
            // Every button goes through ButtonTouchListener, which dispatches on the view.
            bOther[i].setOnTouchListener(new ButtonTouchListener());
        }
        // set font size for all textviews
        for (int i=0; i<tOther.length; i++)
            tOther[i].setTextSize(textSize);
        for (int i=0; i<tScore.length; i++)
            tScore[i].setTextSize(textSize);

        // Load cards
        _unknownCard = getResources().getDrawable(R.drawable.card);

        // Card value v picks this table entry: suits come in the order spade, heart, diamond, club
        // with 13 cards each, from ace down to 2, so 0 is the ace of spades and 14 the king of
        // hearts.
        int[] handDrawable = {R.drawable.spade_ace, R.drawable.spade_king, R.drawable.spade_queen,
                              R.drawable.spade_jack, R.drawable.spade_10, R.drawable.spade_9, R.drawable.spade_8,
                              R.drawable.spade_7, R.drawable.spade_6, R.drawable.spade_5, R.drawable.spade_4,
                              R.drawable.spade_3, R.drawable.spade_2,
                              R.drawable.heart_ace, R.drawable.heart_king, R.drawable.heart_queen,
                              R.drawable.heart_jack, R.drawable.heart_10, R.drawable.heart_9, R.drawable.heart_8,
                              R.drawable.heart_7, R.drawable.heart_6, R.drawable.heart_5, R.drawable.heart_4,
                              R.drawable.heart_3, R.drawable.heart_2,
                              R.drawable.diamond_ace, R.drawable.diamond_king, R.drawable.diamond_queen,
                              R.drawable.diamond_jack, R.drawable.diamond_10, R.drawable.diamond_9, R.drawable.diamond_8,
                              R.drawable.diamond_7, R.drawable.diamond_6, R.drawable.diamond_5, R.drawable.diamond_4,
                              R.drawable.diamond_3, R.drawable.diamond_2,
                              R.drawable.club_ace, R.drawable.club_king, R.drawable.club_queen,
                              R.drawable.club_jack, R.drawable.club_10, R.drawable.club_9, R.drawable.club_8,
                              R.drawable.club_7, R.drawable.club_6, R.drawable.club_5, R.drawable.club_4,
                              R.drawable.club_3, R.drawable.club_2
                             };
        _card = new Drawable[handDrawable.length];
        for (int i = 0; i<_card.length; i++)
            _card[i] = getResources().getDrawable(handDrawable[i]);

        // Load rules
        _resultList[0] = getResources().getString(R.string.high_card);
        _resultList[1] = getResources().getString(R.string.pair);
        _resultList[2] = getResources().getString(R.string.pair_figure);
        _resultList[3] = getResources().getString(R.string.double_pair);
        _resultList[4] = getResources().getString(R.string.third_of_kind);
        _resultList[5] = getResources().getString(R.string.straight);
        _resultList[6] = getResources().getString(R.string.flush);
        _resultList[7] = getResources().getString(R.string.full_house);
        _resultList[8] = getResources().getString(R.string.four_of_kind);
        _resultList[9] = getResources().getString(R.string.straight_flush);
        _resultList[10] = getResources().getString(R.string.royal_flush);

        try
        {
            // A read failure only shows a message, and the guest defaults set above stay in place.
            userLoad();
        }
        catch (IOException ioe)
        {
            animateInformationDialog(getString(R.string.disk_error) + " " + ioe.getMessage(), true);
        }

        _tUsername.setText(_username);

        _tStartGame = (TextView)findViewById(R.id.tStartGame);
        _tStartGame.setOnTouchListener(new TextTouchListener());
        // Start and restore texts are shown large, twice the title size, over the board.
        _tStartGame.setTextSize(titleTextSize*2);
        _tStartGame.setVisibility(View.VISIBLE);
        _tRestoreGame = (TextView)findViewById(R.id.tRestoreGame);
        _tRestoreGame.setOnTouchListener(new TextTouchListener());
        _tRestoreGame.setTextSize(titleTextSize*2);
        // Restore is offered only when userLoad found a saved game whose checksum matched.
        if (_savedPlayGameAvailable)
            _tRestoreGame.setVisibility(View.VISIBLE);
        else
            _tRestoreGame.setVisibility(View.INVISIBLE);

        // Dialogs added above are visible by default, so they are hidden until opened.
        undisplayAll();
    }

    /**
     * Runs once, at the first start or restore touch, when the layout has positions on screen that
     * can be measured.
     */
    private void boardInitWhenDisplayOK()
    {
        if (_initWhenDisplayOK)
        {
            _initWhenDisplayOK = false;
            initChipMoving();
        }
    }

    private void undisplayAll()
    {
        // clear the board
        _lHelp.setVisibility(View.INVISIBLE);
        _lInformation.setVisibility(View.INVISIBLE);
        _lConfirm.setVisibility(View.INVISIBLE);
        _lUserConnection.setVisibility(View.INVISIBLE);
        _lUserEdition.setVisibility(View.INVISIBLE);
        _lUserCreation.setVisibility(View.INVISIBLE);
        _lResult.setVisibility(View.INVISIBLE);
        _lBonus.setVisibility(View.INVISIBLE);
        _lRank.setVisibility(View.INVISIBLE);
    }

    /**
     * Stores each pot slot and bankroll chip position relative to the moving layer, because the
     * moving chips' x and y are relative to that layer; e.g. a slot at screen (540, 800) with the
     * layer at (0, 300) gives target (540, 500).
     */
    private void initChipMoving()
    {
        if (_movingZero[0] == 0)
        {
            // Measured here rather than in onCreate because views have no screen position before
            // layout.
            _lMoving.getLocationOnScreen(_movingZero);
            int[] temp = new int[2];
            for (int i = 0; i < _movingPotTargetX.length; i++)
            {
                _iPot[i].getLocationOnScreen(temp);
                _movingPotTargetX[i] = temp[0] - _movingZero[0];
                _movingPotTargetY[i] = temp[1] - _movingZero[1];
            }
            for (int i = 0; i < _movingBankrollTargetX.length; i++)
            {
                _iChip[i].getLocationOnScreen(temp);
                _movingBankrollTargetX[i] = temp[0] - _movingZero[0];
                _movingBankrollTargetY[i] = temp[1] - _movingZero[1];
            }
        }
    }

    /**
     * Adds one cell to the rank grid and stores its text view in tRank[row]; data rows start at
     * grid row 2, below rows 0 and 1.
     */
    private void inflateRank(LayoutInflater i, int row, int column, TextView[] tRank, float textSize)
    {
        LinearLayout l = (LinearLayout)i.inflate(R.layout.rank_row, null);
        tRank[row] = (TextView) l.findViewById(R.id.tRankValue);
        tRank[row].setTextSize(textSize);
        GridLayout.LayoutParams p = new GridLayout.LayoutParams();
        p.columnSpec = GridLayout.spec(column);
        p.rowSpec = GridLayout.spec(row + 2);
        // Number and score cells are centred; names start after a 16 dp margin, 48 px at density
        // 3.
        if (column != 2)
            p.setGravity(Gravity.CENTER_HORIZONTAL);
        else
            p.setMarginStart((int)(16*getResources().getDisplayMetrics().density));
        _gRank.addView(l, p);
    }

    /**
     * Blanks every rank cell and its highlight so a new GET_RANK reply can fill the table without
     * rows left over from the last one.
     */
    private void resetRank()
    {
        for (int i=0; i<_nbRankRow; i++)
        {
            _tRankNumberRow[i].setText(getResources().getString(R.string.one_character));
            _tRankNumberRow[i].setBackgroundColor(Color.TRANSPARENT);
            _tRankScoreRow[i].setText(getResources().getString(R.string.one_character));
            _tRankPlayerRow[i].setText(getResources().getString(R.string.one_character));
        }
    }

    /**
     * Starts the mobile ads library, loads the same request into both banners and wires the three
     * top and three bottom personal banners.
     */
    private void annonceInit()
    {
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        _adView1 = (AdView)findViewById(R.id.adView1);
        _adView2 = (AdView)findViewById(R.id.adView2);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        _adView1.loadAd(adRequest);
        _adView1.setVisibility(View.VISIBLE);
        _adView2.loadAd(adRequest);
        _adView2.setVisibility(View.VISIBLE);

        _personalAnnonceTop = new ImageView[_nbPersonalAnnonce];
        _personalAnnonceTop[0] = (ImageView)findViewById(R.id.iPersonalAnnonceTop0);
        _personalAnnonceTop[1] = (ImageView)findViewById(R.id.iPersonalAnnonceTop1);
        _personalAnnonceTop[2] = (ImageView)findViewById(R.id.iPersonalAnnonceTop2);

        _personalAnnonceBottom = new ImageView[_nbPersonalAnnonce];
        _personalAnnonceBottom[0] = (ImageView)findViewById(R.id.iPersonalAnnonceBottom0);
        _personalAnnonceBottom[1] = (ImageView)findViewById(R.id.iPersonalAnnonceBottom1);
        _personalAnnonceBottom[2] = (ImageView)findViewById(R.id.iPersonalAnnonceBottom2);
    }

    /**
     * Hides the commercial banners and shows one personal banner top and bottom; the bottom one is
     * the next index, so with three banners they always differ, e.g. random 57 gives 57 % 3 = 0,
     * top 0 and bottom 1, while index 2 pairs with bottom 0.
     */
    private void displayPersonalAnnonce()
    {
        _adView1.setVisibility(View.INVISIBLE);
        _adView2.setVisibility(View.INVISIBLE);
        // display personnal announce selection
        int index = (int)(Math.random()*100)%_nbPersonalAnnonce;
        for (int i=0; i<_nbPersonalAnnonce; i++)
        {
            if (i == index)
                _personalAnnonceTop[i].setVisibility(View.VISIBLE);
            else
                _personalAnnonceTop[i].setVisibility(View.INVISIBLE);
            if (i == (index+1)%_nbPersonalAnnonce)
                _personalAnnonceBottom[i].setVisibility(View.VISIBLE);
            else
                _personalAnnonceBottom[i].setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the commercial banners and hides all personal ones.
     */
    private void displayCommercialAnnonce()
    {
        _adView1.setVisibility(View.VISIBLE);
        _adView2.setVisibility(View.VISIBLE);
        for (int i=0; i<_nbPersonalAnnonce; i++)
        {
            _personalAnnonceTop[i].setVisibility(View.INVISIBLE);
            _personalAnnonceBottom[i].setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The guest name is the only marker of the default account, compared case-sensitively.
     */
    private boolean isDefaultUser()
    {
        return getResources().getString(R.string.guest).equals(_username);
    }

    /**
     * Also updates the connection icon, so every network check refreshes what the player sees.
     */
    private boolean isOnline()
    {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (netInfo != null && netInfo.isConnected())
        {
            _bConnection.setBackground(_wifiOn);
            return true;
        }

        _bConnection.setBackground(_wifiOff);
        return false;
    }

    /**
     * Called at start, at each new round and before network features: online it shows commercial
     * banners and tries to upload scores saved offline, offline it shows personal banners.
     */
    private boolean checkNetwork()
    {
        if (isOnline())
        {
            displayCommercialAnnonce();
            SendHttpUploadRequest();
            return true;
        }
        else
        {
            displayPersonalAnnonce();
            return false;
        }
    }


    // GAME
    // Bankroll & pot management
    private Drawable getDrawableCard(int i)
    {
        if (i>=0 && i<_card.length)
            return _card[i];
        return _unknownCard;
    }

    /**
     * Clears the pot slots and bet; with a value of 0 or more it sends the one-unit chip (index 0)
     * flying to the pot, and the pot and bankroll change only when potAddChip runs at the end of
     * that flight. A negative value sets the pot to 0 at once.
     */
    private void potInit(int initChipValue)
    {
        _game._bet = 0;
        for (int i=0; i<_potChipIndex.length; i++)
            _potChipIndex[i] = -1;
        _nbChipInPot = 0;
        if (initChipValue >= 0)
            animateChipToPot(_iChip[0]);
        else
            _game._pot = 0;
    }

    /**
     * Called when a chip lands in the slot reserved for it; the chip index comes from the chip
     * view's tag. The pot mirrors the bet while betting, e.g. bet 10 plus a 25 chip gives bet and
     * pot 35 and takes 25 from the bankroll.
     */
    private boolean potAddChip(String strIndex, int potIndex)
    {
        int index = Integer.valueOf(strIndex);
        if (_nbChipInPot == _potChipIndex.length) {
            animateInformationDialog(getResources().getString(R.string.pot_full), true);
            return false;
        }
        // A chip the bankroll cannot cover is refused and its reserved slot freed, e.g. bankroll
        // 20 with a 25 chip.
        if (_game._bankroll - _chipValue[index] < 0) {
            _potChipIndex[potIndex] = -1;
            animateInformationDialog(getResources().getString(R.string.bet_refused), true);
            return false;
        }
        _nbChipInPot += 1;
        _game._bet += _chipValue[index];
        _game._pot = _game._bet;
        _game._bankroll -= _chipValue[index];
        _potChipIndex[potIndex] = index;

        return true;
    }

    /**
     * The text is the pot slot's view tag, i.e. the slot index; the chip value is returned to the
     * bankroll and the slot emptied, and an empty slot is left untouched.
     */
    private void potRemoveChip(String strIndex)
    {
        int index = Integer.valueOf(strIndex);
        if (_potChipIndex[index] >= 0) {
            _game._bet -= _chipValue[_potChipIndex[index]];
            _game._pot = _game._bet;
            _game._bankroll += _chipValue[_potChipIndex[index]];
            _potChipIndex[index] = -1;
            _nbChipInPot -= 1;
        }
    }

    /**
     * Returns any pot to the bankroll, then clears the pot slots and bet.
     */
    private void movePotToBankroll()
    {
        if (_game._pot > 0)
        {
            _game._bankroll += _game._pot;
            _game._pot = 0;
        }
        potInit(-1);
    }

    /**
     * A chip is active when the bankroll covers its value, otherwise its empty outline is shown,
     * e.g. bankroll 60 activates 1, 5, 10, 25 and 50 and greys out 100 to 1000.
     */
    private void gameBankrollRefresh()
    {
        _tBankrollValue.setText(String.valueOf(_game._bankroll));
        for (int i=0; i<_iChip.length; i++)
            if (_chipValue[i] <= _game._bankroll)
            {
                _iChipEmpty[i].setVisibility(View.INVISIBLE);
                _iChip[i].setVisibility(View.VISIBLE);
            }
            else
            {
                _iChip[i].setVisibility(View.INVISIBLE);
                _iChipEmpty[i].setVisibility(View.VISIBLE);
            }
    }

    /**
     * Each filled slot shows the drawable of the matching bankroll chip.
     */
    private void gamePotRefresh()
    {
        _tPotValue.setText(String.valueOf(_game._pot));
        for (int i=0; i<_iPot.length; i++)
        {
            if (_potChipIndex[i] >= 0)
            {
                _iPot[i].setImageDrawable(_iChip[_potChipIndex[i]].getDrawable());
                _iPot[i].setVisibility(View.VISIBLE);
            }
            else
                _iPot[i].setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Refreshes the round counter, the result dialog texts, pot, bankroll and the check button;
     * with resetPot the pot chips are hidden but _potChipIndex is kept, which is how the same bet
     * is staked again next round.
     */
    private void gameBankrollAndPotRefresh(boolean resetPot)
    {
        // a game lasts 25 rounds
        if (_game._round <= _game._maxRound)
            _tRoundValue.setText(String.valueOf(_game._round) + "/" + _game._maxRound);
        else
            _tRoundValue.setText(getResources().getString(R.string.one_character));
        _tPotRes.setText(getResources().getString(R.string.pot) + ": " + String.valueOf(_game._pot));
        _tBetRes.setText(getResources().getString(R.string.bet) + ": " + String.valueOf(_game._bet));
        // chips only disappered if full bankroll and play button
        if (!resetPot)
        {
            gamePotRefresh();
        }
        else
        {
            _tPotValue.setText(String.valueOf(_game._pot));
            for (int i = 0; i < _iPot.length; i++)
                _iPot[i].setVisibility(View.INVISIBLE);
        }
        gameBankrollRefresh();
        // management of button check
        _bCheck.setEnabled(_game._pot > 0 && _game._round <= _game._maxRound);
    }

    /**
     * Shows the best cards kept in _bestHand on the result dialog.
     */
    private void gameResultRefresh()
    {
        // display the best hand
        for (int i=0; i<_game._resultSize; i++)
            _iResult[i].setBackground(getDrawableCard(_bestHand[i]));
    }

    /**
     * -1 removes both borders; the current index puts its border back; another index moves the
     * border there and becomes current. Exchange is possible only while a card is selected.
     */
    private void gameSelectCard(int index)
    {
        // card of player is selectable only in exchange phase
        if (index == -1)
        {
            _iHand[0].setImageResource(R.drawable.no_border);
            _iHand[1].setImageResource(R.drawable.no_border);
        }
        else if (index == _currentIndex)
        {
            _currentCard = _iHand[index];
            _currentCard.setImageResource(R.drawable.border);
        }
        else
        {
            // The old card is unmarked only if one was chosen before, since _currentCard is null
            // until then.
            if (_currentIndex != -1)
                _currentCard.setImageResource(R.drawable.no_border);
            _currentCard = _iHand[index];
            _currentCard.setImageResource(R.drawable.border);
            _currentIndex = index;
        }

        _bExchange.setEnabled(index != -1);
    }

    /**
     * Shows backs on all cards before a deal.
     */
    private void gameDisplayUnknownCard()
    {
        for (int i=0; i<_game._handSize; i++)
            _iHand[i].setBackground(_unknownCard);
    }

    /**
     * Flips the player cards and the flop; only the last card carries MANAGE_PARTIAL_RESULT, so
     * the hand name appears and the board reopens once that flip ends.
     */
    private void gameDisplayHandAndFlop(int[] hand)
    {
        _availableBoard = false;
        // display with animate visual effect
        for (int i=0; i <= _game._flop; i++) {
            ANIMATION_ACTION action = (i == _game._flop)?ANIMATION_ACTION.MANAGE_PARTIAL_RESULT : ANIMATION_ACTION.NO_ACTION;
            animateCard(_iHand[i], _unknownCard, getDrawableCard(hand[i]), action);
        }
    }

    /**
     * Flips the turn card; its end shows the new best hand and reopens the board.
     */
    private void gameDisplayTurn(int[] hand)
    {
        _availableBoard = false;
        animateCard(_iHand[_game._turn], _unknownCard, getDrawableCard(hand[_game._turn]), ANIMATION_ACTION.MANAGE_PARTIAL_RESULT);
    }

    /**
     * Flips the river card; its end leads to gameManageResult.
     */
    private void gameDisplayRiver(int[] hand)
    {
        _availableBoard = false;
        animateCard(_iHand[_game._river], _unknownCard, getDrawableCard(hand[_game._river]), ANIMATION_ACTION.MANAGE_RESULT);
    }

    /**
     * Sets every card face directly, with no animation.
     */
    private void gameDisplayHand(int[] hand)
    {
        // display without animate visual effect
        for (int i=0; i<_game._handSize;i++)
            _iHand[i].setBackground(getDrawableCard(hand[i]));
    }

    /**
     * Shows the hand name picked by hand[5] followed by the multiplier hand[7], as "name (x2)", on
     * the board and in the result dialog.
     */
    private void gameDisplayBestHand(int[] hand)
    {
        String result = _resultList[hand[5]]+" (x"+String.valueOf(hand[7])+")";
        _tResult.setText(result);
        _tResultRes.setText(result);
    }

    /**
     * Skips the pending exchange and deals the next common card; in HAND_FLOP the step is left
     * unchanged, so the same button deals the hand and flop.
     */
    private void gameCheck()
    {
        if (_stepGame == STEP_GAME.EXCHANGE1)
            _stepGame = STEP_GAME.TURN;
        else if (_stepGame == STEP_GAME.EXCHANGE2)
            _stepGame = STEP_GAME.RIVER;
        gameRun();
    }

    /**
     * Sends the score (or saves it to the offline file), saves the user without game data so no
     * restore is offered later, then asks about a new game; Back on that question closes the
     * activity.
     */
    private void gameLeaveTable()
    {
        sendHttpRequest(HTTP_ACTION.SET_SCORE);
        try {
            userSave(false);
        } catch (IOException ioe) {
            animateInformationDialog(getResources().getString(R.string.disk_error) + " " + ioe.getMessage(), true);
        }
        // Set before the confirm dialog saves it, so the board is usable again after that dialog
        // is answered.
        _availableBoard = true; // hide havebeen set to false when dialog box appear
        animateConfirmDialog(getString(R.string.confirm_game_start), CONFIRM.GAME_START, true);
    }

    /**
     * Resets the game values, stakes the one-unit chip and starts the first round.
     */
    private void gameStart()
    {
        _game.reset();
        potInit(0);
        gameNewPlayGame();
    }

    /**
     * Starts a round: hides dialogs, checks the network, moves to the next round and stakes the
     * current bet again, e.g. bankroll 100 with bet 30 gives pot 30 and bankroll 70.
     */
    private void gameNewPlayGame()
    {
        // undisplay board
        undisplayAll();
        checkNetwork();

        // check if switch to next round required and game still possible
        _game._pot = 0;
        _game._round += 1;
        _leaveTableRequired = false;
        // With nothing left to bet the pot is cleared and the player must leave the table.
        if (_game._bankroll <= 0) {
            potInit(-1);
            _leaveTableRequired = true;
            animateInformationDialog(getResources().getString(R.string.no_more_bankroll), true);
        }
        else if (_game._round > _game._maxRound) {
            movePotToBankroll();
            _leaveTableRequired = true;
            animateInformationDialog(getResources().getString(R.string.no_more_round), true);
        }
        else
            if (_game._bankroll - _game._bet < 0) {
                animateInformationDialog(getResources().getString(R.string.bet_one), true);
                potInit(0);
            }

        // add bet to pot and remove from bankroll
        _game._pot = _game._bet;
        _game._bankroll -= _game._bet;
        gameBankrollAndPotRefresh(false);

        // Each round begins at START, which shows backs and waits for the check button to deal.
        _stepGame = STEP_GAME.START;
        gameRun();
    }

    /**
     * Runs the current step and sets the next one; each call handles one button press, and later
     * work is started by animation end callbacks.
     */
    private void gameRun()
    {
        switch (_stepGame)
        {
            case START:
                gameDisplayUnknownCard();
                _tResult.setText(getResources().getString(R.string.one_character));
                gameSelectCard(-1);
                _bCheck.setEnabled(_game._pot > 0 && _game._round <= _game._maxRound);
                _stepGame = STEP_GAME.HAND_FLOP;
                break;
            case HAND_FLOP:
                // Game supplies every card of the play, read by index: hand and flop, the turn,
                // the river, each exchange card and the bonus cards.
                _randomHand = _game.getRandomHand();
                // get player hand
                for (int i=0; i<=_game._flop; i++)
                    _workHand[i] = _randomHand[i];
                // set common hand default value (for testing)
                _workHand[_game._turn] = -1;
                _workHand[_game._river] = -3;
                _bestHand = _game.getBestHand(_workHand);
                // display the best hand for the player and flop
                gameDisplayHandAndFlop(_workHand);
                // The first player card is selected so exchange is ready.
                gameSelectCard(0);
                _stepGame = STEP_GAME.EXCHANGE1;
                // store informations locally
                try {
                    // Saves the game after each deal, so a restart can restore it.
                    userSave(true);
                } catch (IOException ioe) {
                    animateInformationDialog(getResources().getString(R.string.disk_error) + " " + ioe.getMessage(), true);
                }
                break;
            case EXCHANGE1:
                // get player hand
                int previousCard = _workHand[_currentIndex];
                _workHand[_currentIndex] = _randomHand[_game._exchange1];
                _availableBoard = false;
                animateCard(_iHand[_currentIndex], getDrawableCard(previousCard), getDrawableCard(_randomHand[_game._exchange1]));
                // continue with the turn
            case TURN:
                // default value
                _workHand[_game._turn] = _randomHand[_game._turn];
                _bestHand = _game.getBestHand(_workHand);
                gameDisplayTurn(_workHand);
                _bExchange.setEnabled(true);
                _stepGame = STEP_GAME.EXCHANGE2;
                break;
            case EXCHANGE2:
                // get player hand
                previousCard = _workHand[_currentIndex];
                _workHand[_currentIndex] = _randomHand[_game._exchange2];
                _availableBoard = false;
                animateCard(_iHand[_currentIndex], getDrawableCard(previousCard), getDrawableCard(_randomHand[_game._exchange2]));
                // continue with the river
            case RIVER:
                // default value
                _workHand[_game._river] = _randomHand[_game._river];
                // The step stays RIVER; gameManageResult sets BONUS once the river flip has ended.
                _bestHand = _game.getBestHand(_workHand);
                gameDisplayRiver(_workHand);
                gameSelectCard(-1);
                break;
            // Reached from the bonus button after gameManageResult set this step.
            case BONUS:
                gameManageBonusStep1();
                animateDialog(_lBonus, _gBonus, _translateBonus, ANIMATION_ACTION.MANAGE_BONUS_STEP2);
                break;
            // Reached in any other step, END included.
            default:
                animateInformationDialog(getString(R.string.wrong_game_step));
                break;
        }
    }

    /**
     * Settles the play after the river: the pot is multiplied by _bestHand[7] and paid into the
     * bankroll, e.g. pot 30 with multiplier 2 adds 60; a multiplier of 0 leaves pot 0, plays the
     * lost sound and disables the bonus.
     */
    private void gameManageResult()
    {
        // Puts the border back on the last selected player card.
        gameSelectCard(_currentIndex);
        _game._pot *= _bestHand[7];
        // bankroll management
        _game._bankroll += _game._pot;
        // Pot chips are hidden but the pot value, now the winnings, stays for the bonus draw.
        gameBankrollAndPotRefresh(true);
        // play sound
        if (_game._pot > 0)
            _soundPool.play(_soundClapId, 1, 1, 0, 0, 1);
        else
            _soundPool.play(_soundLostId, 1, 1, 0, 0, 1);
        // enable only bonus if previous game was won (_pot > 0)
        _bBonus.setEnabled(_game._pot > 0);
        _stepGame = STEP_GAME.BONUS;
        gameResultRefresh();
        animateDialog(_lResult, _gResult, _translateRes);
        // store informations locally
        try {
            // Saves after payment, so the new bankroll survives a restart.
            userSave(true);
        } catch (IOException ioe) {
            animateInformationDialog(getResources().getString(R.string.disk_error) + " " + ioe.getMessage(), true);
        }
    }

    /**
     * Shows the computer's bonus card face up and the player's face down, and holds the OK button
     * until the draw ends.
     */
    private void gameManageBonusStep1()
    {
        _tResultBonus.setText(getResources().getString(R.string.one_character));
        _iBonus[0].setBackground(getDrawableCard(_randomHand[_game._bonus1]));
        _iBonus[1].setBackground(_unknownCard);
        // during bonus game pression button is disabled
        _bOKBonus.setEnabled(false);
    }

    /**
     * Flips the player's card; the end of the flip runs step 3.
     */
    private void gameManageBonusStep2()
    {
        animateCard(_iBonus[1], _unknownCard, getDrawableCard(_randomHand[_game._bonus2]), ANIMATION_ACTION.MANAGE_BONUS_STEP3);
    }

    /**
     * The player wins only if the value at _bonusScore2 is greater than at _bonusScore1, and a tie
     * loses; with pot 60 and bankroll 160 a loss leaves 100 and a win gives 220.
     */
    private void gameManageBonusStep3()
    {
        if (_randomHand[_game._bonusScore1] >= _randomHand[_game._bonusScore2]) {
            _soundPool.play(_soundLostId, 1, 1, 0, 0, 1);
            _tResultBonus.setText(getResources().getString(R.string.you_lost));
            _game._bankroll -= _game._pot;
        } else {
            _soundPool.play(_soundClapId, 1, 1, 0, 0, 1);
            _tResultBonus.setText(getResources().getString(R.string.you_win) + " " + getResources().getString(R.string.bonus) + " +" + _game._pot);
            _game._bankroll += _game._pot;
        }
        // The winnings are settled either way, so the pot is cleared before the refresh.
        _game._pot = 0;
        gameBankrollAndPotRefresh(true);
        // store informations locally
        try {
            userSave(true);
        } catch (IOException ioe) {
            animateInformationDialog(getResources().getString(R.string.disk_error) + " " + ioe.getMessage(), true);
        }
        _bOKBonus.setEnabled(true);
    }

    // User
    private boolean userConnect()
    {
        _usernameTmp = _eLoginUC.getText().toString().trim();
        _passwordTmp = _ePasswordUC.getText().toString().trim();
        _encodedPasswordTmp = encodePassword(_usernameTmp, _passwordTmp, 0);

        return sendHttpRequest(HTTP_ACTION.GET_PLAYER);
    }

    /**
     * Requires a login and password of at least one character each and a matching confirmation
     * before sending CREATE_PLAYER; each failure shows a message and returns false.
     */
    private boolean userCreate()
    {
        _usernameTmp = _eLoginUCr.getText().toString().trim();
        _passwordTmp = _ePasswordUCr.getText().toString().trim();
        String passwordTmp2 = _eConfirmUCr.getText().toString().trim();
        _emailTmp = _eEmailUCr.getText().toString().trim();

        if ((_usernameTmp.length() < 1) ||(_passwordTmp.length() < 1)) {
            animateInformationDialog(getString(R.string.too_short_error), true);
        } else if (!_passwordTmp.equals(passwordTmp2)) {
            animateInformationDialog(getString(R.string.not_confirmed_error), true);
        } else {
            _encodedPasswordTmp = encodePassword(_usernameTmp, _passwordTmp, 0);
            return sendHttpRequest(HTTP_ACTION.CREATE_PLAYER);
        }
        return false;
    }

    /**
     * The old password must equal the stored one; a non-empty new password must differ from it and
     * match its confirmation, while an empty one sends an empty newpassword value along with the
     * email.
     */
    private boolean userUpdate()
    {
        _passwordTmp = _eOldPasswordUE.getText().toString().trim();
        _newPasswordTmp = _eNewPasswordUE.getText().toString().trim();
        String newPasswordTmp2 = _eConfirmUE.getText().toString().trim();
        _emailTmp = _eEmailUE.getText().toString().trim();

        if (!_password.equals(_passwordTmp)) {
            animateInformationDialog(getString(R.string.old_password_error), true);
        } else if (_newPasswordTmp.length() > 0) {
            if (_password.equals(_newPasswordTmp)) {
                animateInformationDialog(getString(R.string.identical_password), true);
            } else if (!_newPasswordTmp.equals(newPasswordTmp2)) {
                animateInformationDialog(getResources().getString(R.string.not_confirmed_error), true);
            } else {
                _encodedPasswordTmp = encodePassword(_username, _passwordTmp, 0);
                _newEncodedPasswordTmp = encodePassword(_username, _newPasswordTmp, 0);
                return sendHttpRequest(HTTP_ACTION.UPDATE_PLAYER);
            }
        } else {
            _encodedPasswordTmp = encodePassword(_username, _passwordTmp, 0);
            _newEncodedPasswordTmp = encodePassword(_username, _newPasswordTmp, 0);
            return sendHttpRequest(HTTP_ACTION.UPDATE_PLAYER);
        }
        return false;
    }

    /**
     * Checks the password locally and only opens a confirmation; the DELETE_PLAYER request is sent
     * from that dialog's OK button, using the encoded password stored here.
     */
    private boolean userDelete()
    {
        _passwordTmp = _eOldPasswordUE.getText().toString().trim();
        if (_password.equals(_passwordTmp)) {
            _encodedPasswordTmp = encodePassword(_username, _passwordTmp, 0);
            animateConfirmDialog(getString(R.string.confirm_delete_player), CONFIRM.DELETE_PLAYER, true);
            return true;
        } else {
            animateInformationDialog(getResources().getString(R.string.old_password_error), true);
        }
        return false;
    }

    /**
     * Fills the connection form with the current account, the guest included, and shows Back
     * instead of Abort.
     */
    private void userResfreshConnectDisplay()
    {
        _eLoginUC.setText(_username);
        _ePasswordUC.setText(_password);
        _bAbortUC.setVisibility(View.INVISIBLE);
        _bBackUC.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the password fields, keeps the stored email and shows Back instead of Abort.
     */
    private void userRefreshEditionDisplay()
    {
        _eOldPasswordUE.setText("");
        _eNewPasswordUE.setText("");
        _eConfirmUE.setText("");
        _eEmailUE.setText(_email);
        _bAbortUE.setVisibility(View.INVISIBLE);
        _bBackUE.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the whole creation form and shows Back instead of Abort.
     */
    private void userRefreshCreationDisplay()
    {
        _eLoginUCr.setText("");
        _ePasswordUCr.setText("");
        _eConfirmUCr.setText("");
        _eEmailUCr.setText("");
        _bAbortUCr.setVisibility(View.INVISIBLE);
        _bBackUCr.setVisibility(View.VISIBLE);
    }

    // Animation
    private void animateCard(ImageButton imageButton, Drawable drawable1, Drawable drawable2)
    {
        animateCard(imageButton, drawable1, drawable2, ANIMATION_ACTION.NO_ACTION);
    }

    /**
     * Flips a card in four chained steps: reset to 0 degrees in 1 ms, turn to -90 over the
     * duration, swap the face and jump to +90 in 1 ms, then turn back to 0 over the duration, and
     * finally call postDialogAnimation.
     */
    private void animateCard(ImageButton imageButton, Drawable drawable1, final Drawable drawable2, final ANIMATION_ACTION action)
    {
        // Plain flips last a random 250 to 749 ms per half; a flip with an action takes 800 ms per
        // half, 1602 ms in all against at most about 1500 ms, so the card with the action finishes
        // last among cards flipped together.
        long millisecond=(long)(Math.random()*500)+250;
        // fixed duration when an action follows the animation
        millisecond = (action==ANIMATION_ACTION.NO_ACTION)?millisecond:800;

        imageButton.setBackground(drawable1);
        final ImageButton card = imageButton;
        final long duration=millisecond;
        // Each step starts in the previous step's end callback, which keeps the steps in order.
        card.animate().rotationY(0).setDuration(1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                card.animate().rotationY(-90).setDuration(duration).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        card.setBackground(drawable2);
                        card.animate().rotationY(90).setDuration(1).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                card.animate().rotationY(0).setDuration(duration).setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        postDialogAnimation(action);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Sends a bankroll chip to the first free pot slot; up to three may fly at once, and the slot
     * is reserved at -2 so flights started together pick different slots. Returns false when three
     * are already moving or the pot is full.
     */
    private boolean animateChipToPot(final ImageView imageChip)
    {
        if (_nbMovingChip < _maxMovingChip)
        {
            _nbMovingChip++;
            // check if available position exists
            int index = -1;
            for (int i=0; i<_iPot.length; i++)
                if (_potChipIndex[i] == -1)
                {
                    _potChipIndex[i] = -2;
                    index = i;
                    break;
                }
            if (index == -1)
            {
                // No slot was found, so the in-flight count taken above is given back.
                _nbMovingChip--;
                animateInformationDialog(getResources().getString(R.string.pot_full), true);
                return false;
            }
            _soundPool.play(_soundSelectId, 1, 1, 0, 0, 1);
            // move chip
            final int potIndex = index;
            final float finalX = _movingPotTargetX[index%_movingPotTargetX.length];
            final float finalY = _movingPotTargetY[index%_movingPotTargetY.length];
            // Moving views are used in turn, so three flights never share one.
            final ImageView iMovingChip = _iMovingChip[_movingChipIndex];
            _movingChipIndex++;
            _movingChipIndex %= _iMovingChip.length;
            iMovingChip.setImageDrawable(imageChip.getDrawable());
            int temp[] = new int[2];
            imageChip.getLocationOnScreen(temp);
            float startX = temp[0]-_movingZero[0],
                  startY = temp[1]-_movingZero[1];
            // The chip jumps to its start in 1 ms, then spins three full turns (1080 degrees) over
            // 750 ms to the slot; the bet and bankroll change only when it lands.
            iMovingChip.animate()
                    .x(startX).y(startY).rotationX(0).setDuration(1)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            iMovingChip.setVisibility(View.VISIBLE);
                            iMovingChip.animate()
                                .x(finalX).y(finalY).rotationX(1080).setDuration(750)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        iMovingChip.setVisibility(View.INVISIBLE);
                                        if (MainActivity.this.potAddChip((String)imageChip.getTag(), potIndex))
                                            MainActivity.this.gameBankrollAndPotRefresh(false);
                                        MainActivity.this._nbMovingChip--;
                                    }
                                });
                        }
                    });
            return  true;
        }
        return false;
    }

    /**
     * Sends a pot chip back to the bankroll, only while no chip is moving; because nothing is in
     * flight no slot holds -2, and the pot view's tag gives the slot whose chip type picks the
     * bankroll target.
     */
    private boolean animateChipToBankroll(final ImageView imageChip)
    {
        if (_nbMovingChip < 1)
        {
            _nbMovingChip++;
            _soundPool.play(_soundSelectId, 1, 1, 0, 0, 1);
            int index = Integer.valueOf((String)imageChip.getTag());
            final float finalX = _movingBankrollTargetX[_potChipIndex[index]],
                        finalY = _movingBankrollTargetY[_potChipIndex[index]];
            final ImageView iMovingChip = _iMovingChip[_movingChipIndex];
            // move chip
            _movingChipIndex++;
            _movingChipIndex %= _iMovingChip.length;
            iMovingChip.setImageDrawable(imageChip.getDrawable());
            int temp[] = new int[2];
            imageChip.getLocationOnScreen(temp);
            float startX = temp[0]-_movingZero[0],
                  startY = temp[1]-_movingZero[1];
            // The pot chip hides as the moving copy starts, and the chip returns to the bankroll
            // when the 400 ms flight ends.
            iMovingChip.animate()
                .x(startX).y(startY).setDuration(1)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        imageChip.setVisibility(View.INVISIBLE);
                        iMovingChip.setVisibility(View.VISIBLE);
                        iMovingChip.animate()
                            .x(finalX).y(finalY).setDuration(400)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                iMovingChip.setVisibility(View.INVISIBLE);
                                MainActivity.this.potRemoveChip((String)imageChip.getTag());
                                MainActivity.this.gameBankrollAndPotRefresh(false);
                                MainActivity.this._nbMovingChip--;
                            }});
                    }});
            return  true;
        }
        return false;
    }

    /**
     * The open check comes before the sound, so a dropped message makes no beep.
     */
    private boolean animateInformationDialog(final String information, boolean beep)
    {
        if (_informationDialogIsOpen)
            return false;
        if (beep)
            _soundPool.play(_soundDialogId, 1, 1, 0, 0, 1);
        return animateInformationDialog(information);
    }

    /**
     * Shows a message with a 500 ms slide and blocks the board, saving its previous state for the
     * OK button; returns false and drops the text if a message is already open.
     */
    private boolean animateInformationDialog(final String information)
    {
        if (_informationDialogIsOpen)
            return false;
        _informationDialogIsOpen = true;

        _availableBoardWhenClosed = _availableBoard;
        _availableBoard = false;
        final GridLayout grid = _gInformation;
        // The 1 ms move back to 0 resets the grid's position before each slide.
        grid.animate()
            .translationY(0).setDuration(1)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    _tInformation.setText(information);
                    _lInformation.setVisibility(View.VISIBLE);
                    grid.animate()
                        .translationY(MainActivity.this._translateInformation).setDuration(500)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                            }});
                }
            });
        return true;
    }

    /**
     * Plays the dialog sound, then opens the confirm dialog.
     */
    private void animateConfirmDialog(final String question, final CONFIRM action, boolean beep)
    {
        if (beep)
            _soundPool.play(_soundDialogId, 1, 1, 0, 0, 1);
        animateConfirmDialog(question, action);
    }

    /**
     * Opens a question whose answer is handled by the OK and Back buttons according to action; the
     * board is blocked and its state saved for those buttons.
     */
    private void animateConfirmDialog(final String question, final CONFIRM action)
    {
        _availableBoardWhenClosed = _availableBoard;
        _availableBoard = false;
        final GridLayout grid = _gConfirm;
        grid.animate()
            .translationY(0).setDuration(1)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    _tConfirm.setText(question);
                    _confirmAction = action;
                    _lConfirm.setVisibility(View.VISIBLE);
                    grid.animate()
                        .translationY(MainActivity.this._translateConfirm).setDuration(500)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                            }});
                }
            });
    }

    /**
     * Slides a dialog in with no follow-up action.
     */
    private void animateDialog(final LinearLayout layout, final GridLayout grid, final float translate)
    {
        animateDialog(layout, grid, translate, ANIMATION_ACTION.NO_ACTION);
    }

    /**
     * Slides a dialog in with an optional sound and no follow-up action.
     */
    private void animateDialog(final LinearLayout layout, final GridLayout grid, final float translate, boolean beep)
    {
        animateDialog(layout, grid, translate, ANIMATION_ACTION.NO_ACTION, beep);
    }

    /**
     * Plays the dialog sound when asked, then slides the dialog in.
     */
    private void animateDialog(final LinearLayout layout, final GridLayout grid, final float translate, ANIMATION_ACTION action, boolean beep)
    {
        if (beep)
            _soundPool.play(_soundDialogId, 1, 1, 0, 0, 1);
        animateDialog(layout, grid, translate, action);
    }

    /**
     * Blocks the board, slides a dialog in over 500 ms and then runs the follow-up action; the
     * button that closes the dialog sets the board available again.
     */
    private void animateDialog(final LinearLayout layout, final GridLayout grid, final float translate, final ANIMATION_ACTION action)
    {
        // stop every action during animation
        _availableBoard = false;
        grid.animate()
            .translationY(0).setDuration(1)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    layout.setVisibility(View.VISIBLE);
                    grid.animate()
                        .translationY(translate).setDuration(500)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                postDialogAnimation(action);
                            }});
                }
            });
    }

    /**
     * Continues the game after an animation; NO_ACTION matches no case and does nothing.
     * SystemClock.sleep pauses the main thread inside the animation callback.
     */
    private void postDialogAnimation(ANIMATION_ACTION action)
    {
        switch (action) {
            case MANAGE_PARTIAL_RESULT:
                // wait few seconds before display best hand
                SystemClock.sleep(500);
                gameDisplayBestHand(_bestHand);
                // Reopens the board after the flop or turn so the player can choose or check.
                _availableBoard = true;
                break;
            case MANAGE_RESULT:
                // wait few seconds before display result
                SystemClock.sleep(500);
                gameDisplayBestHand(_bestHand);
                SystemClock.sleep(500);
                // The board stays blocked; gameManageResult opens the result dialog.
                gameManageResult();
                break;
            case MANAGE_BONUS_STEP2:
                // wait 1 second
                SystemClock.sleep(1000);
                // Runs once the bonus dialog has slid in.
                gameManageBonusStep2();
                break;
            case MANAGE_BONUS_STEP3:
                // Runs once the player's bonus card has been flipped.
                gameManageBonusStep3();
                break;
        }
    }

    // Web service managment
    private boolean sendHttpRequest(HTTP_ACTION action)
    {
        if (!isOnline())
        {
            // Offline, a named player's score is appended to the score file so it can be uploaded
            // later; other actions are just refused.
            if (action == HTTP_ACTION.SET_SCORE && !isDefaultUser())
                try
                {
                    scoreSave();
                    return false;
                }
                catch (IOException ioe)
                {
                    animateInformationDialog(getResources().getString(R.string.disk_error) + " " +
                            ioe.getMessage(), true);
                }
            return false;
        }

        if (_sending)
            return false;

        _httpAction = action;
        // The action number is the enum ordinal, e.g. GET_RANK gives "?action=5".
        _httpUrl=_httpServeur+"?action="+String.valueOf(action.ordinal());

        // Built before the switch; an early return leaves it unexecuted.
        HttpRequest httpRequest = new HttpRequest(this);
        try
        {
            String key;
            switch(action)
            {
                case GET_PLAYER:
                    // Key offset is the game id plus the ordinal, 51504 + 1 = 51505.
                    key = encodePassword(_usernameTmp, _passwordTmp, _gameId+HTTP_ACTION.GET_PLAYER.ordinal());
                    _httpUrl += "&gameid="+String.valueOf(_gameId)+
                                "&login="+URLEncoder.encode(_usernameTmp, "UTF-8")+
                                "&password="+URLEncoder.encode(_encodedPasswordTmp, "UTF-8")+
                                "&key="+URLEncoder.encode(key, "UTF-8");
                    break;
                case UPDATE_PLAYER:
                    // Key offset is the ordinal alone, 2, with no game id in the offset or the
                    // parameters.
                    key = encodePassword(_username, _passwordTmp, HTTP_ACTION.UPDATE_PLAYER.ordinal());
                    _httpUrl += "&login="+URLEncoder.encode(_username, "UTF-8")+
                                "&password="+URLEncoder.encode(_encodedPasswordTmp, "UTF-8")+
                                "&newpassword="+URLEncoder.encode(_newEncodedPasswordTmp, "UTF-8")+
                                "&email="+URLEncoder.encode(_emailTmp, "UTF-8")+
                                "&key="+URLEncoder.encode(key, "UTF-8");
                    break;
                case CREATE_PLAYER:
                    // Key offset 51504 + 3 = 51507; the launch date is sent as creation date.
                    key = encodePassword(_usernameTmp, _passwordTmp, _gameId+HTTP_ACTION.CREATE_PLAYER.ordinal());
                    _httpUrl += "&gameid="+String.valueOf(_gameId)+
                                "&login="+URLEncoder.encode(_usernameTmp, "UTF-8")+
                                "&password="+URLEncoder.encode(_encodedPasswordTmp, "UTF-8")+
                                "&email="+URLEncoder.encode(_emailTmp, "UTF-8")+
                                "&thedate="+URLEncoder.encode(_date, "UTF-8")+
                                "&key="+URLEncoder.encode(key, "UTF-8");
                    break;
                case DELETE_PLAYER:
                    // Key offset 51504 + 4 = 51508.
                    key = encodePassword(_username, _passwordTmp, _gameId+HTTP_ACTION.DELETE_PLAYER.ordinal());
                    _httpUrl += "&gameid="+_gameId+
                                "&login="+URLEncoder.encode(_username, "UTF-8")+
                                "&password="+URLEncoder.encode(_encodedPasswordTmp, "UTF-8")+
                                "&key="+URLEncoder.encode(key, "UTF-8");
                    break;
                case GET_RANK:
                    // The table is blanked before sending; the key is built from fixed text with
                    // offset 5.
                    resetRank();
                    key = encodePassword("VideoPoker7", "VideoPoker7", HTTP_ACTION.GET_RANK.ordinal());
                    _httpUrl += "&key="+URLEncoder.encode(key, "UTF-8");
                    break;
                case SET_SCORE:
                    // Guest scores are never sent; true is returned so callers continue as if
                    // sent.
                    if (isDefaultUser())
                        return true;
                    // The key offset binds the score to the values sent, e.g. ordinal 6, pot 0,
                    // bankroll 250, round 26 and game id 51504 give 51786; the score is pot plus
                    // bankroll and the round goes as sessionid.
                    key = encodePassword(_username,
                                         _password,
                                         HTTP_ACTION.SET_SCORE.ordinal()+_game._pot+_game._bankroll+_game._round+_gameId);
                    _httpUrl += "&gameid="+_gameId+
                                "&login="+URLEncoder.encode(_username, "UTF-8")+
                                "&password="+URLEncoder.encode(encodePassword(_username,
                                                                              _password,
                                                                              0), "UTF-8")+
                                "&sessionid="+_game._round+
                                "&score="+(_game._pot+_game._bankroll)+
                                "&thedate="+URLEncoder.encode(_date, "UTF-8")+
                                "&key="+URLEncoder.encode(key, "UTF-8");
                    break;
                case RESET_PASSWORD:
                    // Random offset from 0 to 9, sent with the request so the key offset 7 +
                    // offset + 51504 can be rebuilt from it.
                    int offset = (int)(Math.random()*100)%10;
                    key = encodePassword(_usernameTmp, "VideoPoker7", HTTP_ACTION.RESET_PASSWORD.ordinal()+offset+_gameId);
                    _httpUrl += "&gameid="+_gameId+
                                "&login="+URLEncoder.encode(_usernameTmp, "UTF-8")+
                                "&offset="+offset+
                                "&key="+URLEncoder.encode(key, "UTF-8");
                    break;
                // CHECK_PLAYER and any other action have no request to build.
                default:
                    animateInformationDialog(getString(R.string.undefined_web_action), true);
                    return false;
            }
        }
        catch(UnsupportedEncodingException uee)
        {
            animateInformationDialog(getString(R.string.unexpected_information)+" "+uee.getMessage(), true);
            return false;
        }

        // Here, get all the information to the server
        httpRequest.execute(_httpUrl);

        return true;
    }

    /**
     * Checks the reply's metadata, then handles each data element according to the action last
     * sent. Transport errors arrive from HttpRequest as code -1 with empty data, so they pass the
     * code check and end in the retry question.
     */
    private boolean getHttpResponse(String data)
    {
        try
        {
            int returnedCode;
            String message;

            // A reply without "metadata" is not from the service, e.g. an error page, and is
            // rejected before parsing.
            if (data.indexOf("metadata") == -1)
            {
                animateInformationDialog(getString(R.string.error_web_information), true);
                return false;
            }
            JSONObject json = new JSONObject(data);
            JSONObject metadata = new JSONObject(json.getString("metadata"));
            returnedCode = metadata.getInt("returnedcode");
            message = metadata.getString("message");
            // Code 0 is a service error whose message is shown; getInt also reads a quoted value
            // such as "-1".
            if (returnedCode == 0)
            {
                animateInformationDialog(getString(R.string.web_error) + " " + message, true);
                return false;
            }
            JSONArray jDataArray = new JSONArray ( json.getString("data") );
            if (jDataArray.length() > 0)
                for (int i = 0; i < jDataArray.length(); i++)
            {
                JSONObject jData = jDataArray.getJSONObject(i);

                switch (_httpAction)
                {
                    case GET_PLAYER:
                    case CREATE_PLAYER:
                        // has username just changed ?
                        boolean change = !_username.equals(_usernameTmp);
                        // connection or creation of user
                        _username = jData.getString("login");
                        // The server returns the password encoded with offset 1, the same form as
                        // the user file.
                        _password = decodePassword(_username, jData.getString("password"), 1);
                        _email = jData.getString("email");
                        // set score for api
                        _playerBestScore = jData.getInt("score");
                        _playerRank = jData.getInt("rank");

                        // refresh user display
                        _tUsername.setText(_username);
                        _lUserCreation.setVisibility(View.INVISIBLE);
                        _lUserConnection.setVisibility(View.INVISIBLE);
                        _availableBoard = true;
                        // Only a new account restarts the game and saves the user without game
                        // data; reconnecting the same name keeps the current play.
                        if (change)
                        {
                            gameStart();
                            try {
                                userSave(false);
                                animateInformationDialog(getString(R.string.player_ok), true);
                            } catch (IOException ioe) {
                                animateInformationDialog(getResources().getString(R.string.disk_error) + " " + ioe.getMessage(), true);
                            }
                        }
                        break;
                    case UPDATE_PLAYER:
                        _password = decodePassword(_username, jData.getString("password"), 1);
                        _email = jData.getString("email");
                        // refresh user display
                        _lUserEdition.setVisibility(View.INVISIBLE);
                        _availableBoard = true;
                        // store informations locally
                        try {
                            // Saved with the game, since an account update leaves the current play
                            // running.
                            userSave(true);
                            animateInformationDialog(getString(R.string.player_updated), true);
                        } catch (IOException ioe) {
                            animateInformationDialog(getResources().getString(R.string.disk_error) + " " + ioe.getMessage(), true);
                        }
                        break;
                    case DELETE_PLAYER:
                        // Code 2 means the server did not delete; its message is shown and the
                        // account is kept.
                        if (returnedCode == 2)
                            animateInformationDialog(getString(R.string.not_done) + " " + message, true);
                        else {
                            // The player becomes the guest again and a new game starts.
                            _username = getResources().getString(R.string.guest);
                            _password = _username;
                            _email = getResources().getString(R.string.one_character);
                            // reset score for api
                            _playerBestScore = -1;
                            _playerRank = -1;
                            // refresh user display
                            _tUsername.setText(_username);
                            _lUserEdition.setVisibility(View.INVISIBLE);
                            _availableBoard = true;
                            // restart the game asap
                            gameStart();
                            // store informations locally
                            try {
                                userSave(false);
                                animateInformationDialog(getString(R.string.player_deleted), true);
                            } catch (IOException ioe) {
                                animateInformationDialog(getResources().getString(R.string.disk_error) + " " + ioe.getMessage(), true);
                            }
                        }
                        break;
                    case GET_RANK:
                        if (returnedCode == 2) {
                            animateInformationDialog(getString(R.string.not_done) + " " + message, true);
                            break;
                        }
                        // Only the first 15 elements fill rows, and only those with a score other
                        // than -1.
                        if (i < _nbRankRow) {
                            int score = jData.getInt("score");
                            if (score != -1) {
                                // When the player ranks in the top 15 or has no rank (-1), the
                                // list is shown as sent and the player's own row is highlighted,
                                // names compared ignoring case.
                                if (_playerRank <= _nbRankRow) {
                                    _tRankNumberRow[i].setText(String.format("%02d", i + 1));
                                    _tRankScoreRow[i].setText(String.format("%7d", score));
                                    _tRankPlayerRow[i].setText(jData.getString("login"));
                                    // highlight current player
                                    if (_username.toLowerCase().equals(jData.getString("login").toLowerCase()))
                                        _tRankNumberRow[i].setBackgroundColor(0xFFEEEE11);
                                }
                                else if (_playerRank > _nbRankRow)
                                {
                                    // For a player ranked past 15, e.g. 42, rows 1 to 13 show the
                                    // list, row 14 stays blank and row 15 shows rank 42 with the
                                    // player's best score.
                                    if (i < _nbRankRow - 2) {
                                        _tRankNumberRow[i].setText(String.format("%02d", i + 1));
                                        _tRankScoreRow[i].setText(String.format("%7d", score));
                                        _tRankPlayerRow[i].setText(jData.getString("login"));
                                    }
                                    else if (i == _nbRankRow - 1) {
                                        _tRankNumberRow[i].setText(String.format("%02d", _playerRank));
                                        _tRankNumberRow[i].setBackgroundColor(0xFFEEEE11);
                                        _tRankScoreRow[i].setText(String.format("%7d", _playerBestScore)); // uses score sent by API
                                        _tRankPlayerRow[i].setText(_username);
                                    }
                                }
                            }
                        }
                        // The dialog opens after the last element, when the table is complete.
                        if (i == jDataArray.length()-1)
                            animateDialog(_lRank, _gRank, _translateRank, true);
                        break;
                    case SET_SCORE:
                        _playerBestScore = jData.getInt("score");
                        _playerRank = jData.getInt("rank");
                        break;
                    // Falls through into default, which does nothing more.
                    case RESET_PASSWORD:
                        animateInformationDialog(getString(R.string.new_password_sent), true);
                    default:
                        // nothing to do in this case
                }
            }
            else
                // if the file is empty, a connexion problem is suspected
                animateConfirmDialog(getString(R.string.try_again) + " " + message, CONFIRM.HTTP_RETRY, true);
            return true;
        }
        catch (JSONException e)
        {
            animateInformationDialog(getResources().getString(R.string.unexpected_information) + " " +
                                     e.getMessage(), true);
        }
        return false;
    }

    /**
     * Uploads the offline score file when online, not already uploading and the file exists;
     * returns whether the upload started.
     */
    private boolean SendHttpUploadRequest()
    {
        if (!isOnline())
            return false;
        if (_uploading)
            return false;
        // if no local file is detected no requeste is sent
        if (!fileExists(_scoreFilename))
            return false;

        HttpUploadRequest httpUploadRequest = new HttpUploadRequest(this);
        httpUploadRequest.execute(_httpServeur);

        return true;
    }

    /**
     * Same checks as getHttpResponse; a reply with data means the file was accepted, so it is
     * deleted, and an empty one offers a retry.
     */
    private boolean getHttpUploadResponse(String data)
    {
        try
        {
            int returnedCode;
            String message;

            if (data.indexOf("metadata") == -1)
            {
                animateInformationDialog(getResources().getString(R.string.error_web_information), true);
                return false;
            }
            JSONObject json = new JSONObject(data);
            JSONObject metadata = new JSONObject(json.getString("metadata"));
            returnedCode = metadata.getInt("returnedcode");
            message = metadata.getString("message");
            if (returnedCode == 0)
            {
                animateInformationDialog(getResources().getString(R.string.web_error) + " " + message, true);
                return false;
            }
            JSONArray jDataArray = new JSONArray ( json.getString("data") );
            if (jDataArray.length() > 0)
                jDataArray.getJSONObject(0);
            else
            {
                // if the file is empty, a connexion problem is suspected
                animateConfirmDialog(getString(R.string.upload_try_again) + " " + message, CONFIRM.UPLOAD_RETRY, true);
                return false;
            }
            // Delete the file if all uploaded done
            deleteFile(_scoreFilename);
            return true;
        }
        catch (JSONException e)
        {
            animateInformationDialog(getResources().getString(R.string.unexpected_information) + " " +
                                     e.getMessage(), true);
            return false;
        }
    }

    /**
     * Sends one request off the main thread and hands the reply text to getHttpResponse; the weak
     * reference lets a finished activity be collected while the request runs.
     */
    private class HttpRequest extends AsyncTask<String, Integer, String>
    {
        private URL _url=null;
        private WeakReference<MainActivity> mActivity = null;

        public HttpRequest(MainActivity activity)
        {
            mActivity = new WeakReference<MainActivity>(activity) ;
        }

        /**
         * Marks a request as in flight and swaps Back for Abort in the three user dialogs.
         */
        private void setAbort()
        {
            if (mActivity.get() != null)
            {
                mActivity.get()._sending = true;
                mActivity.get()._bBackUC.setVisibility(View.INVISIBLE);
                mActivity.get()._bAbortUC.setVisibility(View.VISIBLE);
                mActivity.get()._bBackUCr.setVisibility(View.INVISIBLE);
                mActivity.get()._bAbortUCr.setVisibility(View.VISIBLE);
                mActivity.get()._bBackUE.setVisibility(View.INVISIBLE);
                mActivity.get()._bAbortUE.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Clears the in-flight mark and restores the Back buttons.
         */
        private void setBack()
        {
            if (mActivity.get() != null)
            {
                mActivity.get()._sending = false;
                mActivity.get()._bAbortUC.setVisibility(View.INVISIBLE);
                mActivity.get()._bBackUC.setVisibility(View.VISIBLE);
                mActivity.get()._bAbortUCr.setVisibility(View.INVISIBLE);
                mActivity.get()._bBackUCr.setVisibility(View.VISIBLE);
                mActivity.get()._bAbortUE.setVisibility(View.INVISIBLE);
                mActivity.get()._bBackUE.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPreExecute()
        {
            setAbort();
        }

        /**
         * Posts to the URL with every parameter in the query and no body, with 5 s connect and
         * read timeouts; any failure becomes a JSON text with code -1 and empty data, so the
         * caller always gets parseable input.
         */
        @Override
        protected String doInBackground(String... urls)
        {
            boolean error=false;
            String returnMessage;
            HttpURLConnection urlConnection = null;

            try {
                _url = new URL(urls[0]);
                urlConnection = (HttpURLConnection) _url.openConnection();
                urlConnection.setReadTimeout(5000);
                urlConnection.setConnectTimeout(5000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // Asking for the status code sends the request and waits for the reply.
                int HttpResult = urlConnection.getResponseCode();
                InputStream inputStream;
                if (HttpResult == HttpURLConnection.HTTP_OK)
                    inputStream = urlConnection.getInputStream();
                else
                {
                    inputStream = urlConnection.getErrorStream();
                    // no error stream when the error has no body
                    if (inputStream == null)
                        inputStream = new ByteArrayInputStream(new byte[0]);
                    error = true;
                }
                BufferedReader responseReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuffer responseString = new StringBuffer("");

                // Only the first line is read, so the service's JSON must fit on one line.
                String line = responseReader.readLine();
                if (line != null)
                    responseString.append(line);

                responseReader.close();
                // 1- decode errors
                if (!error)
                    returnMessage = responseString.toString();
                else
                    returnMessage = "{\"metadata\":{\"returnedcode\":\"-1\", \"message\":\"Returned: " + HttpResult + "\n" +
                            responseString.toString().replace("\"", "|") + "\"}, \"data\":[]}";
            }
            catch (IOException e)
            {
                // Connection failures such as timeouts are wrapped the same way, with the
                // exception message.
                returnMessage = "{\"metadata\":{\"returnedcode\":\"-1\", \"message\":\"" +
                        e.getMessage().replace("\"", "|") +
                        "\"}, \"data\":[]}";
            }

            if (urlConnection != null)
                urlConnection.disconnect();

            return  returnMessage;
        }

        @Override
        protected void onProgressUpdate( Integer... integers )
        {
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            if (mActivity.get() != null)
            {
                setBack();
                // 2- decode data
                mActivity.get().getHttpResponse(result);
            }
        }

        /**
         * A cancelled request only restores the buttons; no reply is handled.
         */
        @Override
        protected void onCancelled(String result)
        {
            super.onCancelled(result);

            if (mActivity.get() != null)
                setBack();
        }
    }

    /**
     * Uploads the offline score file as a multipart form post and hands the reply to
     * getHttpUploadResponse; it also sets and clears _uploading to prevent overlapping uploads.
     */
    private class HttpUploadRequest extends AsyncTask<String, Integer, String>
    {
        private URL _uploadUrl = null;

        private WeakReference<MainActivity> mActivity = null;
        public HttpUploadRequest(MainActivity activity)
        {
            mActivity = new WeakReference<MainActivity>(activity) ;
        }

        @Override
        protected String doInBackground(String... urls)
        {
            boolean error = false;
            String returnMessage;

            HttpURLConnection con = null;
            FileInputStream fileInputStream = null;

            try {
                _uploadUrl = new URL(urls[0]);
                con = (HttpURLConnection) _uploadUrl.openConnection();

                // Allow Inputs & Outputs
                con.setDoInput(true);
                con.setDoOutput(true);
                con.setUseCaches(false);

                // Enable POST method
                con.setRequestMethod("POST");

                // Separator between form parts, also declared in the Content-Type header.
                String boundary = "*****";

                con.setRequestProperty("Connection", "Keep-Alive");
                con.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);

                //open file.
                fileInputStream = openFileInput(_scoreFilename);

                // Reads at most 1 MiB per chunk, sized from the bytes the stream reports as
                // available.
                int maxBufferSize = 1024*1024;
                int bufferSize = Math.min(fileInputStream.available(), maxBufferSize);

                byte[] buffer = new byte[bufferSize];

                DataOutputStream request = new DataOutputStream( con.getOutputStream() );

                request.writeBytes("--" + boundary + "\r\n");
                request.writeBytes("Content-Disposition: form-data; name=\"reference\"" + "\r\n");
                request.writeBytes("\r\n");
                String ref = "my_refrence_text";

                request.writeBytes(ref);
                request.writeBytes("\r\n");
                request.writeBytes("--" + boundary + "\r\n");

                // The file part is named after the player and the file with spaces turned into
                // underscores, e.g. "player one" gives "player_onegame_score.txt".
                request.writeBytes("Content-Disposition: form-data; name=\"upload\";filename=\"" +
                        (_username + _scoreFilename).replaceAll(" ", "_") + "\"" + "\r\n");
                        request.writeBytes("\r\n");

                // Read file
                int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

                // Copies chunk by chunk until a read returns 0 or -1; an empty file sends no
                // content.
                while (bytesRead > 0)
                {
                    request.write(buffer, 0, bufferSize);
                    // Total bytes available in source file
                    int bytesAvailable = fileInputStream.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                }
                // The closing boundary with two trailing dashes ends the form.
                request.writeBytes("\r\n");
                request.writeBytes("--" + boundary + "--" + "\r\n");

                // Reading the status sends the body and waits; the reply is handled as in
                // HttpRequest.
                int HttpResult = con.getResponseCode();
                InputStream in;
                if (HttpResult == HttpURLConnection.HTTP_OK)
                    in = con.getInputStream();
                else
                {
                    in = con.getErrorStream();
                    // no error stream when the error has no body
                    if (in == null)
                        in = new ByteArrayInputStream(new byte[0]);
                    error = true;
                }

                BufferedReader responseReader = new BufferedReader(new InputStreamReader(in));
                StringBuffer responseString = new StringBuffer("");

                String line = responseReader.readLine();
                if (line != null)
                    responseString.append(line);

                responseReader.close();
                // 1- decode errors
                if (!error)
                    returnMessage = responseString.toString();
                else
                    returnMessage = "{\"metadata\":{\"returnedcode\":\"-1\", \"message\":\"Returned: " + HttpResult + "\n" +
                            responseString.toString().replace("\"", "|") + "\"}, \"data\":[]}";
            }
            catch (IOException e)
            {
                returnMessage = "{\"metadata\":{\"returnedcode\":\"-1\", \"message\":\"" +
                        e.getMessage().replace("\"", "|") +
                        "\"}, \"data\":[]}";
            }

            // The connection and the file are released on success and on failure.
            if (con != null)
                con.disconnect();
            try {
                if (fileInputStream != null)
                    fileInputStream.close();
            } catch (IOException e) {
                // nothing left to release
            }

            return  returnMessage;
        }

        @Override
        protected void onPreExecute()
        {
            // Set on the main thread before the background work starts.
            _uploading = true;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            // Cleared before the reply is handled, so a retry from that handler can start.
            _uploading = false;

            if (mActivity.get() != null)
                // 2- decode data
                mActivity.get().getHttpUploadResponse(result);
        }
    }

    // File managment
    private boolean fileExists(String filename)
    {
        File file = getFileStreamPath(filename);
        if (file == null || !file.exists())
            return false;
        return true;
    }

    /**
     * Removes the file from the private files folder; a missing file is ignored.
     */
    private void fileDelete(String filename)
    {
        File file = new File(getFilesDir(), filename);
        file.delete();
    }

    /**
     * Copies a private text file line by line, rewriting every line end as "\n" and replacing any
     * existing destination.
     */
    private void fileCopy(String originalFile, String destinationFile) throws IOException
    {
        String temp = null;
        FileInputStream fIn = null;
        FileOutputStream fOut = null;
        OutputStreamWriter osw = null;
        try
        {
            fIn = openFileInput(originalFile);
            InputStreamReader isr = new InputStreamReader(fIn);
            BufferedReader buffreader = new BufferedReader(isr);

            fOut = openFileOutput(destinationFile,MODE_PRIVATE);
            osw = new OutputStreamWriter(fOut);

            while((temp = buffreader.readLine()) != null)
                osw.write(temp + "\n");
        }
        finally
        {
            // Closing the writer also closes the output stream it wraps.
            if (fIn != null)
                fIn.close();
            if (osw != null)
                osw.close();
        }
    }

    /**
     * Rewrites the user file: app name, version, login, password encoded with offset 1, email,
     * date, best score and rank; with game true and a positive bankroll it adds bankroll, bet,
     * round, the twelve pot slots and a checksum, e.g. bet 5, bankroll 95 and round 3 give
     * checksum offset 5 + 95 + 3 + 51504 = 51607.
     */
    public void userSave(boolean game) throws IOException
    {
        FileOutputStream fOut = openFileOutput(_userFilename, MODE_PRIVATE);
        OutputStreamWriter osw = new OutputStreamWriter(fOut);

        osw.write(getResources().getString(R.string.app_name)+"\n");
        osw.write(_version+"\n");
        osw.write(_username+"\n");
        osw.write(encodePassword(_username, _password, 1)+"\n");
        osw.write(_email+"\n");
        osw.write(_date+"\n");
        osw.write(_playerBestScore+"\n");
        osw.write(_playerRank+"\n");
        if (game && _game._bankroll > 0) {
            osw.write(_game._bankroll + "\n");
            osw.write(_game._bet + "\n");
            osw.write(_game._round + "\n");
            for (int potChipIndex : _potChipIndex)
                osw.write(potChipIndex + "\n");
            osw.write(encodePassword(_username,
                                     _password,
                                     _game._bet + _game._bankroll + _game._round + _gameId) + "\n");
        }

        // End
        osw.close();
    }

    /**
     * Reads the user file in the order userSave writes it; a missing or non-numeric number line
     * throws NumberFormatException, shows a message and keeps what was read so far.
     */
    public void userLoad() throws IOException
    {
        _savedPlayGameAvailable = false;

        if (fileExists(_userFilename))
        {
            FileInputStream fIn = null;
            String temp;

            try
            {
                fIn = openFileInput(_userFilename);
                if (fIn != null)
                {
                    InputStreamReader isr = new InputStreamReader(fIn);
                    BufferedReader buffreader = new BufferedReader(isr);

                    // get game name
                    buffreader.readLine();
                    // get version
                    buffreader.readLine();
                    // get login and password
                    _username = buffreader.readLine();
                    _password = decodePassword(_username, buffreader.readLine(), 1);
                    // get email
                    _email = buffreader.readLine();
                    // get date
                    buffreader.readLine();
                    // get best score and rank
                    _playerBestScore = Integer.valueOf(buffreader.readLine());
                    _playerRank = Integer.valueOf(buffreader.readLine());
                    // optional: get game save
                    // 1- bankroll
                    temp = buffreader.readLine();
                    // The game lines are optional; when present they are loaded into _game before
                    // the checksum is compared, and the checksum only decides whether restore is
                    // offered.
                    if (temp != null) {
                        _game._bankroll = Integer.valueOf(temp);
                        _game._bet = Integer.valueOf(buffreader.readLine());
                        _game._round = Integer.valueOf(buffreader.readLine());
                        _nbChipInPot = 0;
                        for (int i = 0; i < _potChipIndex.length; i++) {
                            _potChipIndex[i] = Integer.valueOf(buffreader.readLine());
                            // Slots at -1 or -2 are not counted as chips in the pot.
                            if (_potChipIndex[i] >= 0)
                                _nbChipInPot += 1;
                        }
                        temp = encodePassword(_username,
                                              _password,
                                              _game._bet + _game._bankroll + _game._round + _gameId);
                        // A missing checksum line leaves restore off.
                        String tempIn = buffreader.readLine();
                        if (tempIn != null)
                            if (temp.equals(tempIn))
                                _savedPlayGameAvailable = true;
                    }
                }
            }
            catch (NumberFormatException nfe)
            {
                animateInformationDialog(getResources().getString(R.string.previous_rejected), true);
            }
            finally
            {
                if (fIn != null)
                    fIn.close();
            }
        }
    }

    /**
     * Appends one line per unsent score, fields separated by |: login, encoded password, game id,
     * pot plus bankroll, round, date and a checksum with the same offset as the SET_SCORE key.
     */
    private void scoreSave() throws IOException
    {
        // create a checksum to prevent score modification
        String checkSum = encodePassword(_username, _password,
                HTTP_ACTION.SET_SCORE.ordinal()+_game._pot+_game._bankroll+_game._round+_gameId);

        FileOutputStream fOut = openFileOutput(_scoreFilename, android.content.Context.MODE_APPEND);
        OutputStreamWriter osw = new OutputStreamWriter(fOut);

        osw.write(_username + '|' + // username
                encodePassword(_username, _password, 0) + '|' +
                String.valueOf(_gameId) + '|' +
                (_game._pot + _game._bankroll) + '|' +
                _game._round + '|' +
                _date+ '|'+
                checkSum +
                '\n');

        osw.close();
    }

    /**
     * Letter and digit substitution keyed by the lowercase login: key = offset + 1 + sum of login
     * characters. Where i + offset is odd a character moves forward by the key mod 10 or mod 26,
     * otherwise it is mirrored and shifted; other characters and the length are kept. E.g. login
     * "ab", offset 0: key 196, so "a1" becomes "n7".
     */
    private String encodePassword(String login, String password, int offset)
    {
        char[] login2 = login.toLowerCase().toCharArray();
        char[] pass2 = password.toCharArray();
        char[] pass3 = new char[pass2.length];

        // The offset changes both the key and which positions are odd, so each action and checksum
        // gets a different result.
        int decode=offset+1;
        for (char character : login2) decode+=character;
        for (int i=0; i<pass2.length; i++)
        {
            // odd and even case
            if ((i + offset) % 2 != 0)
            {
                // number case
                if (pass2[i] > '/' && pass2[i] < ':')
                    pass3[i] = (char) (48 + ((pass2[i] - 48) + decode % 10) % 10);
                // UC case
                else if (pass2[i] > '@' && pass2[i] < '[')
                    pass3[i] = (char) (65 + ((pass2[i] - 65) + decode % 26) % 26);
                // LC case
                else if (pass2[i] > '`' && pass2[i] < '{')
                    pass3[i] = (char) (97 + ((pass2[i] - 97) + decode % 26) % 26);
                else
                    pass3[i] = pass2[i];
            }
            else
            {
                // number case
                if (pass2[i] > '/' && pass2[i] < ':')
                    pass3[i] = (char) (57 - (((pass2[i] - 48) - decode % 10 + 10) % 10));
                // UC case
                else if (pass2[i] > '@' && pass2[i] < '[')
                    pass3[i] = (char) (90 - (((pass2[i] - 65) - decode % 26 + 26) % 26));
                // LC case
                else if (pass2[i] > '`' && pass2[i] < '{')
                    pass3[i] = (char) (122 - (((pass2[i] - 97) - decode % 26 + 26) % 26));
                else
                    pass3[i] = pass2[i];
            }

        }

        return new String(pass3);
    }

    /**
     * Inverts encodePassword for the same login and offset, e.g. login "ab" with offset 0 turns
     * "n7" back into "a1"; the login is lowercased, so its case does not change the result.
     */
    private String decodePassword(String login, String password, int offset)
    {
        char[] login2= login.toLowerCase().toCharArray();
        char[] pass2 = password.toCharArray();
        char[] pass3 = new char[pass2.length];

        int decode=offset+1;
        for (char character : login2) decode+=character;
        for (int i=0; i<pass2.length; i++)
        {
            // odd and even case
            if ((i+offset)%2 != 0)
            {
                // number case
                if (pass2[i] > '/' && pass2[i] < ':')
                    pass3[i] = (char) (48 + ((pass2[i]-48) - decode % 10 + 10) % 10);
                // UC case
                else if (pass2[i] > '@' && pass2[i] < '[')
                    pass3[i] = (char) (65 + ((pass2[i]-65) - decode % 26 + 26) % 26);
                // LC case
                else if (pass2[i] > '`' && pass2[i] < '{')
                    pass3[i] = (char) (97 + ((pass2[i]-97) - decode % 26 + 26) % 26);
                else
                    pass3[i] = pass2[i];
            }
            else
            {
                // number case
                if (pass2[i] > '/' && pass2[i] < ':')
                    pass3[i] = (char) (57 - ((pass2[i]-48) + 10 - decode % 10) % 10);
                // UC case
                else if (pass2[i] > '@' && pass2[i] < '[')
                    pass3[i] = (char) (90 - ((pass2[i]-65) + 26 - decode % 26) % 26);
                // LC case
                else if (pass2[i] > '`' && pass2[i] < '{')
                    pass3[i] = (char)(122 - ((pass2[i] - 97) + 26 - decode % 26) % 26);
                else
                    pass3[i] = pass2[i];
            }
        }


        return new String(pass3);
    }

    /**
     * Gives press feedback by blanking the label while touched and restoring it on release, then
     * acts on the button: board buttons only while the board is available, dialog buttons only
     * while it is not.
     */
    private final class ButtonTouchListener implements View.OnTouchListener
    {
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            switch (motionEvent.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    // get previous text and set it to nothing (hide touch effect)
                    Button b=(Button)view;
                    // The label is kept in the view tag for the release.
                    view.setTag(b.getText());
                    b.setText(getResources().getString(R.string.one_character));
                    return true;
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                    // reset text value (reveal text)
                    ((Button)view).setText((CharSequence)view.getTag());
                    if (_availableBoard) {
                        if (view == _bHelp) {
                            animateDialog(_lHelp, _gHelp, _translateHelp, true);
                        } else if (view == _bConnection) {
                            // The connection dialog opens only when the network is up.
                            if (checkNetwork()) {
                                userResfreshConnectDisplay();
                                animateDialog(_lUserConnection, _gUserConnection, _translateUC, true);
                            } else {
                                animateInformationDialog(getResources().getString(R.string.no_network), true);
                            }
                        } else if (view == _bCheck) {
                            _soundPool.play(_soundClickId, 1, 1, 0, 0, 1);
                            gameCheck();
                        } else if (view == _bExchange) {
                            _soundPool.play(_soundClickId, 1, 1, 0, 0, 1);
                            gameRun();
                        } else if (view == _bLeaveTable) {
                            // When the game is over the player leaves without being asked.
                            if (_leaveTableRequired)
                                gameLeaveTable();
                            else
                                animateConfirmDialog(getString(R.string.confirm_leave_table), CONFIRM.LEAVE_TABLE, true);
                        } else if (view == _bRank) {
                            if (checkNetwork())
                                sendHttpRequest(HTTP_ACTION.GET_RANK);
                            else
                                animateInformationDialog(getResources().getString(R.string.no_network), true);
                        }
                    } else {
                        if (view == _bOKInformation) {
                            _lInformation.setVisibility(View.INVISIBLE);
                            // Restores the board state saved when the message opened.
                            _availableBoard = _availableBoardWhenClosed;
                            _informationDialogIsOpen = false;
                        } else if (view == _bOKConfirm) {
                            _lConfirm.setVisibility(View.INVISIBLE);
                            switch (_confirmAction) {
                                case LEAVE_TABLE:
                                    gameLeaveTable();
                                    break;
                                case DELETE_PLAYER:
                                    sendHttpRequest(HTTP_ACTION.DELETE_PLAYER);
                                    break;
                                case HTTP_RETRY:
                                    // The board state is restored before resending the last
                                    // action; after a failed score send the new game question is
                                    // asked again.
                                    _availableBoard = _availableBoardWhenClosed;
                                    sendHttpRequest(_httpAction);
                                    if (_httpAction == HTTP_ACTION.SET_SCORE) // back to the leaveTable question
                                        animateConfirmDialog(getString(R.string.confirm_game_start), CONFIRM.GAME_START);
                                    break;
                                case UPLOAD_RETRY:
                                    _availableBoard = _availableBoardWhenClosed;
                                    SendHttpUploadRequest();
                                    break;
                                case GAME_FAILED:
                                    finish();
                                    break;
                                case RESET_PASSWORD:
                                    // The reset uses the login typed in the connection dialog.
                                    _usernameTmp = _eLoginUC.getText().toString().trim();
                                    sendHttpRequest(HTTP_ACTION.RESET_PASSWORD);
                                    break;
                                case GAME_START:
                                    _availableBoard = true; // leaveTable
                                    gameStart();
                                    break;
                                default:
                                    _availableBoard = _availableBoardWhenClosed;
                                    animateInformationDialog(getResources().getString(R.string.action_not_defined), true);
                                    break;
                            }
                        } else if (view == _bBackConfirm) {
                            // Declining a new game or accepting a failed check closes the
                            // activity.
                            if ((_confirmAction == CONFIRM.GAME_FAILED) || (_confirmAction == CONFIRM.GAME_START))
                                finish();
                            else {
                                _lConfirm.setVisibility(View.INVISIBLE);
                                _availableBoard = _availableBoardWhenClosed; // leaveTable
                                // Declining a score retry leads back to the new game question.
                                if ((_confirmAction == CONFIRM.HTTP_RETRY) && (_httpAction == HTTP_ACTION.SET_SCORE))
                                    animateConfirmDialog(getString(R.string.confirm_game_start), CONFIRM.GAME_START);
                            }
                        } else if (view == _bOKHelp) {
                            _lHelp.setVisibility(View.INVISIBLE);
                            _availableBoard = true;
                        } else if (view == _bUpdateUser) {
                            userUpdate();
                        } else if (view == _bDeleteUser) {
                            userDelete();
                        } else if (view == _bAbortUE) {
                            _lUserEdition.setVisibility(View.INVISIBLE);
                            _availableBoard = true;
                        } else if (view == _bBackUE) {
                            _lUserEdition.setVisibility(View.INVISIBLE);
                            _availableBoard = true;
                        } else if (view == _bCreateUser) {
                            userCreate();
                        } else if (view == _bAbortUCr) {
                            _lUserCreation.setVisibility(View.INVISIBLE);
                            _availableBoard = true;
                            userResfreshConnectDisplay();
                            animateDialog(_lUserConnection, _gUserConnection, _translateUC);
                        } else if (view == _bBackUCr) {
                            _lUserCreation.setVisibility(View.INVISIBLE);
                            _availableBoard = true;
                            userResfreshConnectDisplay();
                            animateDialog(_lUserConnection, _gUserConnection, _translateUC);
                        } else if (view == _bConnectUser) {
                            userConnect();
                        } else if (view == _bAbortUC) {
                            _lUserConnection.setVisibility(View.INVISIBLE);
                            _availableBoard = true;
                        } else if (view == _bBackUC) {
                            _lUserConnection.setVisibility(View.INVISIBLE);
                            _availableBoard = true;
                        } else if (view == _bBonus) {
                            // gameManageResult set the BONUS step, so gameRun runs the bonus draw.
                            _lResult.setVisibility(View.INVISIBLE);
                            gameRun();
                        } else if (view == _bBackResult) {
                            _lResult.setVisibility(View.INVISIBLE);
                            _availableBoard = true; // leaveTable
                            // Closing the result without the bonus starts the next round.
                            gameNewPlayGame();
                        } else if (view == _bOKBonus) {
                            _lBonus.setVisibility(View.INVISIBLE);
                            _availableBoard = true;
                            gameNewPlayGame();
                        } else if (view == _bRankOK) {
                            _lRank.setVisibility(View.INVISIBLE);
                            _availableBoard = true;
                        }
                        // default everywhere: nothing
                    }

                    // Redraws the button after its label was restored.
                    view.invalidate();
                    return true;
            }
            return false;
        }
    }

    /**
     * Handles the start and restore texts and the text links of the board and the connection
     * dialog.
     */
    private final class TextTouchListener implements View.OnTouchListener
    {
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    return true;
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                    if (view == _tStartGame || view == _tRestoreGame) {
                        _tStartGame.setVisibility(View.INVISIBLE);
                        _tRestoreGame.setVisibility(View.INVISIBLE);
                        _availableBoard = true;
                        // Chip targets are measured here, when the screen has its layout, before
                        // any chip can move.
                        boardInitWhenDisplayOK();
                        _availableBoard = true;
                        if (view == _tStartGame) {
                            gameStart();
                        } else {
                            // Restore continues the loaded game; the round is incremented, so a
                            // game saved in round 3 resumes at round 4 with the saved bet staked
                            // again.
                            gameNewPlayGame();
                        }

                        // test[0] starts as "OK" and is shown after the failure text if the check
                        // fails.
                        String test[]={"OK"};
                        if (!_game.check(test))
                            animateConfirmDialog(getString(R.string.basic_tests_failed)+" -> "+test[0],
                                                 CONFIRM.GAME_FAILED, true);
                    } else if (_availableBoard) {
                        // Editing the account is offered only when online.
                        if (view == _tUsername) {
                            if (checkNetwork()) {
                                userRefreshEditionDisplay();
                                animateDialog(_lUserEdition, _gUserEdition, _translateUE, true);
                            } else {
                                animateInformationDialog(getResources().getString(R.string.no_network), true);
                            }
                        }
                    } else {
                        // These links are reached from the connection dialog, while the board is
                        // blocked.
                        if (view == _tNewUser) {
                            _lUserConnection.setVisibility(View.INVISIBLE);
                            _availableBoard = true;
                            userRefreshCreationDisplay();
                            animateDialog(_lUserCreation, _gUserCreation, _translateUCr, true);
                        } else if (view == _tPasswordLost) {
                            animateConfirmDialog(getString(R.string.confirm_reset_password), CONFIRM.RESET_PASSWORD, true);
                        }
                        // default everywhere: nothing
                    }

                    return true;
            }
            return false;
        }
    }

    /**
     * Bankroll chips bet only in the HAND_FLOP step, i.e. after START and before the cards are
     * dealt.
     */
    private final class ChipTouchListener implements View.OnTouchListener
    {
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                if (_availableBoard)
                    if (_stepGame == STEP_GAME.HAND_FLOP)
                        animateChipToPot((ImageView) view);

                return true;
            }

            return false;
        }
    }

    /**
     * Pot chips return to the bankroll in the same betting window as ChipTouchListener.
     */
    private final class PotTouchListener implements View.OnTouchListener
    {
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    return true;
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                    if (_availableBoard)
                        if (_stepGame == STEP_GAME.HAND_FLOP)
                            animateChipToBankroll((ImageView) view);

                    return true;
            }

            return false;
        }
    }

    /**
     * The two player cards can be selected only during an exchange step; the view tag gives the
     * _iHand index.
     */
    private final class HandTouchListener implements View.OnTouchListener
    {
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    return true;
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                    if (_availableBoard)
                        if (_stepGame == STEP_GAME.EXCHANGE1 ||
                            _stepGame == STEP_GAME.EXCHANGE2)
                            gameSelectCard(Integer.valueOf((String) view.getTag()));

                    return true;
            }

            return false;
        }
    }
}
