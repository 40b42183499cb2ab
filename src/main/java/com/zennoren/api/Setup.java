/*
 * Registers the HTTP routes of the music quiz API, then prepares the data layer and optional
 * background workers. setup() builds one MethodDefinition per route. Each definition binds a path
 * such as music/NewGame to a handler class and a method name, and gets its verb, versions, order,
 * description, parameters and signing key before it is handed to APICalls.addRoute. Once every
 * route is added, and unless the DocsOnly system property is "t", setup() runs the index and genre
 * loading steps. It then starts each worker whose own system property is "t". The signing
 * constants declared at the top of setup() are the only values shared across routes.
 */
package com.zennoren.api;

import com.zennoren.background.GameArchiver;
import com.zennoren.background.RoundGenerator;
import com.zennoren.background.SongPartnerDataLookupSvc;
import com.zennoren.data.Artist;
import com.zennoren.data.Game;
import com.zennoren.data.Genre;
import com.zennoren.data.Song;
import com.untzuntz.ustack.api.BasicAPI;
import com.untzuntz.ustack.main.UOpts;
import com.untzuntz.ustackserverapi.APICalls;
import com.untzuntz.ustackserverapi.MethodDefinition;

import org.apache.log4j.Logger;

/**
 * Holds no per-instance state; everything it configures goes through static calls on UOpts and
 * APICalls, the data classes and the system property checks at the end of setup().
 */
public class Setup {

	/**
	 * Class-level logger; in this class it is used only to report a failure of the index and genre
	 * setup step.
	 */
	static Logger logger = Logger.getLogger(Setup.class);

	/**
	 * Returns the API version as a string. "1.11" equals the newest version passed to
	 * setSinceVersion and addParameter below (SampleRound, SongCounts, RoundCompare, and maxRounds
	 * on NewGame), so a route or parameter tagged with a later version would be newer than the
	 * version reported here.
	 */
	public String getAPIVersion() {
		return "1.11";
	}
	
	/**
	 * Configures the app in one pass: it sets the app name, registers every route in source order,
	 * then does data setup. The single variable def is reassigned for each route, so every setter
	 * call for a route must sit between its new MethodDefinition and its addRoute. A call placed
	 * after the next reassignment would configure the following route instead.
	 */
	public void setup() {

		// Every route path below starts with music/, except test/hashtest.
		UOpts.setAppName("music");

		// Signing key shared by nearly every route, and each setHashKey call below pairs it with
		// lHashEnforcement. ResetPassword also attaches it as route data under "key", so changing
		// it here changes both uses at once.
		final String HASH_KEY = "HASH_KEY_PLACEHOLDER";
		// Passed unchanged as the first argument of every setHashKey call, so altering it changes
		// the setting for all signed routes together.
		final int lHashEnforcement = 1;
		// Used only by test/hashtest. It has to stay equal to the 'TESTKEY' text quoted in that
		// route's description, because clients are told in that text which key to sign with.
		final String TEST_HASH_KEY = "TESTKEY";
		
		// --------------------------------------------------------------------------------------------------------
		
		MethodDefinition def = new MethodDefinition( "test/hashtest" , BasicAPI.class, "hashtest");
		// The constructor's third argument names the handler method as a plain string, so the
		// compiler will not flag a rename of hashtest in BasicAPI. The same holds for every route
		// below.
		def.enableGET(true);
		def.setSinceVersion("1.9");
		def.setOrder(0);
		def.setDescription("Provides a way to validate your hash algorithm. The test key to sign your request with is 'TESTKEY' (no quotes)");
		// Three sample parameters that illustrate that any parameters may be sent; the flag passed
		// is false for each of them.
		def.addParameter("anyparam1", "Any number of parameters you want to provide", false);
		def.addParameter("anyparam2", "Any number of parameters you want to provide", false);
		def.addParameter("anyparam3", "Any number of parameters you want to provide", false);
		// Unlike every other route that calls setHashKey, this one uses TEST_HASH_KEY, so a client
		// can check its signing code against a key it was told.
		def.setHashKey(lHashEnforcement, TEST_HASH_KEY);
		APICalls.addRoute(def);
		
		// --------------------------------------------------------------------------------------------------------
		
		def = new MethodDefinition( "music/status" , GameAPI.class, "status");
		def.enableGET(true);
		def.setSinceVersion("1.0");
		def.setOrder(0);
		def.setDescription("Basic status check of the system");
		// status makes no setHashKey call and never calls authRequired; 'pingdom' is the only type
		// value its description names.
		def.addParameter("type", "If set to 'pingdom' the response will include custom xml for Pingdom monitoring", false);
		APICalls.addRoute(def);
		
		// --------------------------------------------------------------------------------------------------------
		
		def = new MethodDefinition( "music/ForgotPassword" , BasicAPI.class, "forgotPassword");
		def.enablePOST(true);
		def.setSinceVersion("1.0");
		def.setOrder(25);
		// Key-value data attached to the route definition: a reset page address and a template
		// name. ResetPassword reuses the same template value.
		def.setData("url", "http://api.songquiz.example/passwordreset.html");
		def.setData("template", "music.passwordreset");
		def.setDescription("Sends a forgot password email to the user");
		// userName is camel-cased here and on Signup and ResetPassword, while Authentication uses
		// lowercase username, so the two are distinct strings.
		def.addParameter("userName", "Username", true);
		def.setHashKey(lHashEnforcement, HASH_KEY);
		APICalls.addRoute(def);

		// --------------------------------------------------------------------------------------------------------
		
		def = new MethodDefinition( "music/ResetPassword" , GameUserAPI.class, "resetPassword");
		def.enablePOST(true);
		// Registered since "1.10" and uses the same template value as ForgotPassword; the extra
		// "key" entry puts the shared HASH_KEY into this route's data.
		def.setSinceVersion("1.10");
		def.setOrder(25);
		def.setData("template", "music.passwordreset");
		def.setData("key", HASH_KEY);
		def.setDescription("Resets the user's password and sends an email to the user with their username and password");
		def.addParameter("userName", "Username", true);
		def.setHashKey(lHashEnforcement, HASH_KEY);
		APICalls.addRoute(def);
		
		// --------------------------------------------------------------------------------------------------------

		def = new MethodDefinition( "music/Authentication" , GameUserAPI.class, "authentication");
		def.enableGET(true);
		// authRequired(false) is set explicitly here, whereas ForgotPassword, ResetPassword,
		// FacebookAuthentication and Signup never call authRequired.
		def.authRequired(false);
		def.setSinceVersion("1.0");
		def.setOrder(20);
		def.setDescription("Authenticates a user based on username + password");
		def.addParameter("username", "Username", true);
		def.addParameter("accesscode", "Password", true);
		// The four-argument addParameter adds a version string in the same form as
		// setSinceVersion: inviteUid carries "1.6" on a route registered since "1.0".
		def.addParameter("inviteUid", "A signup UID provided to the user via email or facebook", false, "1.6");
		def.setHashKey(lHashEnforcement, HASH_KEY);
		APICalls.addRoute(def);
		
		// --------------------------------------------------------------------------------------------------------

		def = new MethodDefinition( "music/FacebookAuthentication" , GameUserAPI.class, "faceBookAuthentication");
		def.enableGET(true);
		def.setSinceVersion("1.8");
		def.setOrder(20);
		def.setDescription("Authenticates a user against facebook. Will return no existing account if we don't know about the facebook user");
		def.addParameter("userId", "a facebook user id", true);
		def.addParameter("accessToken", "access token for facebook", true);
		def.setHashKey(lHashEnforcement, HASH_KEY);
		APICalls.addRoute(def);
		
		// --------------------------------------------------------------------------------------------------------

		def = new MethodDefinition( "music/Signup" , GameUserAPI.class, "signup");
		def.enablePOST(true);
		def.setSinceVersion("1.0");
		def.setOrder(10);
		def.setDescription("Accepts a user signup");
		def.addParameter("userName", "Username", true);
		def.addParameter("password", "Password", true);
		def.addParameter("inviteCode", "Secret invitation code", true);
		def.addParameter("emailAddress", "Email Address", false);
		def.addParameter("inviteUid", "A signup UID provided to the user via email or facebook", false, "1.6");
		// Each openId* parameter here is passed with the flag false. signupType, openIdSource,
		// openIdToken and openIdSecret are tagged "1.1" and openIdExpirationDate "1.2", while
		// userName, password and inviteCode are passed with the flag true.
		def.addParameter("signupType", "Optional parameter for OpenID support. Use 'openid'", false, "1.1");
		def.addParameter("openIdSource", "OpenID Source (ex: facebook, google, etc)", false, "1.1");
		def.addParameter("openIdToken", "OpenID Token", false, "1.1");
		def.addParameter("openIdSecret", "OpenID Secret", false, "1.1");
		def.addParameter("openIdExpirationDate", "OpenID Expiration Date (yyyyMMddHHmmss", false, "1.2");
		def.setHashKey(lHashEnforcement, HASH_KEY);
		APICalls.addRoute(def);
		
		// --------------------------------------------------------------------------------------------------------

		def = new MethodDefinition( "music/UpdateUser" , GameUserAPI.class, "updateUser");
		def.enablePOST(true);
		def.setSinceVersion("1.4");
		def.setOrder(25);
		def.setDescription("Update a user's account settings (password and email)");
		def.authRequired(true);
		// The flag is false for both parameters; per the description, password and email are the
		// settings this route updates.
		def.addParameter("newPassword", "Password", false);
		def.addParameter("emailAddress", "Email Address", false);
		def.setHashKey(lHashEnforcement, HASH_KEY);
		APICalls.addRoute(def);
		
		// --------------------------------------------------------------------------------------------------------

		def = new MethodDefinition( "music/ManageDeviceID" , GameUserAPI.class, "manageDeviceId");
		def.enablePOST(true);
		def.setSinceVersion("1.4");
		def.setOrder(25);
		def.setDescription("Add/remove device id's for push notifications");
		def.authRequired(true);
		// action takes 'add' or 'remove' per its description; all three parameters on this route
		// are passed with the flag true.
		def.addParameter("action", "'add' or 'remove' a device id", true);
		def.addParameter("deviceType", "Type of device 'ios', 'android', etc", true);
		def.addParameter("deviceId", "Device ID", true);
		def.setHashKey(lHashEnforcement, HASH_KEY);
		APICalls.addRoute(def);
		
		// ---------------------------------------------------------

		def = new MethodDefinition( "music/LinkOpenID" , GameUserAPI.class, "linkOpenId");
		def.enablePOST(true);
		def.authRequired(true);
		def.setSinceVersion("1.1");
		def.setOrder(25);
		def.setDescription("Links an existing user to an OpenID");
		// Same openId* names as on Signup, but here source, token and secret are passed with the
		// flag true, whereas on Signup they are false. openIdUserName is tagged "1.8".
		def.addParameter("openIdSource", "OpenID Source (ex: facebook, google, etc)", true);
		def.addParameter("openIdToken", "OpenID Token", true);
		def.addParameter("openIdSecret", "OpenID Secret", true);
		def.addParameter("openIdExpirationDate", "OpenID Expiration Date (yyyyMMddHHmmss)", false, "1.2");
		def.addParameter("openIdUserName", "Username at the OpenID source service (ex: facebook username)", false, "1.8");
		def.setHashKey(lHashEnforcement, HASH_KEY);
		APICalls.addRoute(def);
		
		// ---------------------------------------------------------

		def = new MethodDefinition( "music/UnlinkOpenID" , GameUserAPI.class, "unlinkOpenId");
		def.enablePOST(true);
		def.authRequired(true);
		def.setSinceVersion("1.4");
		def.setOrder(25);
		def.setDescription("Unlinks an existing user to an OpenID");
		// Only source and token are listed, a subset of the parameters LinkOpenID takes.
		def.addParameter("openIdSource", "OpenID Source (ex: facebook, google, etc)", true);
		def.addParameter("openIdToken", "OpenID Token", true);
		def.setHashKey(lHashEnforcement, HASH_KEY);
		APICalls.addRoute(def);
		
		// ---------------------------------------------------------

		def = new MethodDefinition( "music/InviteParticipant" , GameUserAPI.class, "inviteParticipant");
		def.enablePOST(true);
		def.authRequired(true);
		def.setSinceVersion("1.0");
		def.setOrder(50);
		def.setDescription("Sends an invitation email to a the provided email address, a facebook message for signup, or a push notification. Will respond if the invitee has not approved application on Facebook.");
		def.addParameter("gameId", "Game ID", true);
		// type and invitee carry version "1.6" and inviteePrettyName "1.8", all with the flag
		// true, on a route registered since "1.0"; gameId has no version tag.
		def.addParameter("type", "Invitee type (twf, email, facebook)", true, "1.6");
		def.addParameter("invitee", "Username of the invitee at the service, ex: if type=facebook, facebook user id, if type=twf, twf username", true, "1.6");
		def.addParameter("inviteePrettyName", "A pretty name for the user (full name, a real user name vs. an id, etc)", true, "1.8");
		def.addParameter("openIdToken", "A current token if applicable", false, "1.7");
		def.setHashKey(lHashEnforcement, HASH_KEY);
		APICalls.addRoute(def);
		
		// ---------------------------------------------------------

		def = new MethodDefinition( "music/JoinGame" , GameUserAPI.class, "joinGame");
		def.enablePOST(true);
		def.authRequired(true);
		def.setSinceVersion("1.0");
		def.setOrder(55);
		def.setDescription("Indicate that the user is joining the game");
		def.addParameter("gameId", "Game ID", true);
		def.setHashKey(lHashEnforcement, HASH_KEY);
		APICalls.addRoute(def);
		
		// ---------------------------------------------------------
		
		def = new MethodDefinition( "music/SkipTurn" , GameUserAPI.class, "skipTurn");
		def.enablePOST(true);
		def.authRequired(true);
		def.setSinceVersion("1.0");
		def.setOrder(70);
		def.setDescription("Skips the user's turn (must be the current user)");
		def.addParameter("gameId", "Game ID", true);
		def.setHashKey(lHashEnforcement, HASH_KEY);
		APICalls.addRoute(def);
		
		// ---------------------------------------------------------
		
		def = new MethodDefinition( "music/ResignGame" , GameUserAPI.class, "resignGame");
		def.enablePOST(true);
		def.authRequired(true);
		def.setSinceVersion("1.0");
		def.setOrder(70);
		def.setDescription("Resigns the user from the game");
		def.addParameter("gameId", "Game ID", true);
		def.setHashKey(lHashEnforcement, HASH_KEY);
		APICalls.addRoute(def);

		// --------------------------------------------------------------------------------------------------------
				
		def = new MethodDefinition( "music/GamesInProgress" , GameUserAPI.class, "gamesInProgress");
		// GamesInProgress and HistoricGames declare no parameters and differ only in path, handler
		// method and description.
		def.enableGET(true);
		def.authRequired(true);
		def.setSinceVersion("1.0");
		def.setOrder(60);
		def.setDescription("Gets a list of games in progress for the user");
		def.setHashKey(lHashEnforcement, HASH_KEY);
		APICalls.addRoute(def);

		// --------------------------------------------------------------------------------------------------------
				
		def = new MethodDefinition( "music/HistoricGames" , GameUserAPI.class, "historicGames");
		def.enableGET(true);
		def.authRequired(true);
		def.setSinceVersion("1.0");
		def.setOrder(60);
		def.setDescription("Gets a list of historic (completed or resigned) games for the user");
		def.setHashKey(lHashEnforcement, HASH_KEY);
		APICalls.addRoute(def);

		// --------------------------------------------------------------------------------------------------------
				
		def = new MethodDefinition( "music/NewGame" , GameUserAPI.class, "newGame");
		def.enablePOST(true);
		def.authRequired(true);
		def.setSinceVersion("1.0");
		def.setOrder(40);
		def.setDescription("Creates a new game for the user");
		// type is passed with the flag true and tagged "1.3", later than the route's "1.0". The
		// accepted game type names exist only in this description string and in an identical
		// literal on UpdateGame, so the two texts are kept separately.
		def.addParameter("type", "Game Type (NAME_THAT_TUNE_SONG, NAME_THAT_TUNE_ARTIST, NAME_THAT_TUNE_SONG_GROUP, NAME_THAT_TUNE_ARTIST_GROUP, NAME_THAT_TUNE_SONG_SOLO, NAME_THAT_TUNE_ARTIST_SOLO, NAME_THAT_TUNE_SONG_HEAD2HEAD, NAME_THAT_TUNE_ARTIST_HEAD2HEAD)", true, "1.3");
		def.addParameter("songGenre", "Provide genre name to focus songs from that specific genre", false, "1.1");
		def.addParameter("pointsToWin", "Number of points a single player needs to win the game (once achieved the game is over)", false, "1.1");
		// maxRounds and name arrive in "1.11", the value getAPIVersion returns.
		def.addParameter("maxRounds", "Sets the maximum number of rounds in the game", false, "1.11");
		def.addParameter("name", "A text name/description of the game", false, "1.11");
		def.setHashKey(lHashEnforcement, HASH_KEY);
		APICalls.addRoute(def);

		// --------------------------------------------------------------------------------------------------------
				
		def = new MethodDefinition( "music/UpdateGame" , GameUserAPI.class, "updateGame");
		def.enablePOST(true);
		def.authRequired(true);
		def.setSinceVersion("1.2");
		def.setOrder(45);
		def.setDescription("Updates an existing game");
		// gameId is the only parameter passed with the flag true here; type is false, unlike
		// NewGame. name is tagged "1.3" here but "1.11" on NewGame, and songGenre and pointsToWin
		// carry no version tag on this route.
		def.addParameter("gameId", "Game ID", true);
		def.addParameter("type", "Game Type (NAME_THAT_TUNE_SONG, NAME_THAT_TUNE_ARTIST, NAME_THAT_TUNE_SONG_GROUP, NAME_THAT_TUNE_ARTIST_GROUP, NAME_THAT_TUNE_SONG_SOLO, NAME_THAT_TUNE_ARTIST_SOLO, NAME_THAT_TUNE_SONG_HEAD2HEAD, NAME_THAT_TUNE_ARTIST_HEAD2HEAD)", false, "1.3");
		def.addParameter("songGenre", "Provide genre name to focus songs from that specific genre", false);
		def.addParameter("pointsToWin", "Number of points a single player needs to win the game (once achieved the game is over)", false);
		def.addParameter("maxRounds", "Sets the maximum number of rounds in the game", false, "1.11");
		def.addParameter("name", "A text name/description of the game", false, "1.3");
		def.setHashKey(lHashEnforcement, HASH_KEY);
		APICalls.addRoute(def);

		// -----------------------------------------
		
		def = new MethodDefinition( "music/ResignPlayer" , GameUserAPI.class, "resignPlayer");
		def.enablePOST(true);
		def.authRequired(true);
		def.setSinceVersion("1.1");
		def.setOrder(45);
		def.setDescription("Resigns the user from the game");
		def.addParameter("gameId", "Game ID", true);
		// playerUserName names the player to remove, whereas ResignGame takes only gameId.
		def.addParameter("playerUserName", "Username of the player to boot from the game", true);
		def.setHashKey(lHashEnforcement, HASH_KEY);
		APICalls.addRoute(def);
		
		// --------------------------------------------------------------------------------------------------------

		def = new MethodDefinition( "music/SampleRound" , GameAPI.class, "sampleRound");
		// SampleRound, SongCounts and RoundCompare never call authRequired, while GenreList and
		// GetGame, which follow, call authRequired(true).
		def.enableGET(true);
		def.setSinceVersion("1.11");
		def.setOrder(35);
		def.setDescription("Generate a sample round");
		def.addParameter("genre", "A genre name", true);
		def.setHashKey(lHashEnforcement, HASH_KEY);
		APICalls.addRoute(def);
		
		// --------------------------------------------------------------------------------------------------------
		
		def = new MethodDefinition( "music/SongCounts" , GameAPI.class, "songCounts");
		def.enableGET(true);
		def.setSinceVersion("1.11");
		def.setOrder(35);
		def.setDescription("Return the songs per genre");
		def.setHashKey(lHashEnforcement, HASH_KEY);
		APICalls.addRoute(def);

		// --------------------------------------------------------------------------------------------------------
		
		def = new MethodDefinition( "music/RoundCompare" , GameAPI.class, "roundCompare");
		def.enableGET(true);
		def.setSinceVersion("1.11");
		def.setOrder(35);
		def.setDescription("Returns summary of rounds within a game");
		def.addParameter("gameId", "Game ID", true);
		def.setHashKey(lHashEnforcement, HASH_KEY);
		APICalls.addRoute(def);

		// -----------------------------------------
		
		def = new MethodDefinition( "music/GenreList" , GameAPI.class, "genreList");
		def.enableGET(true);
		def.authRequired(true);
		def.setSinceVersion("1.1");
		def.setOrder(35);
		def.setDescription("Returns a list of genres that are in the system");
		def.setHashKey(lHashEnforcement, HASH_KEY);
		APICalls.addRoute(def);

		// --------------------------------------------------------------------------------------------------------
				
		def = new MethodDefinition( "music/GetGame" , GameAPI.class, "getGame");
		def.enableGET(true);
		def.authRequired(true);
		def.setSinceVersion("1.0");
		def.setOrder(40);
		def.setDescription("Returns the JSON representation of the game object");
		def.addParameter("gameId", "Game ID", true);
		def.setHashKey(lHashEnforcement, HASH_KEY);
		APICalls.addRoute(def);

		// --------------------------------------------------------------------------------------------------------
		
		def = new MethodDefinition( "music/StartGame" , GameAPI.class, "startGame");
		def.enablePOST(true);
		def.authRequired(true);
		def.setSinceVersion("1.0");
		def.setOrder(40);
		def.setDescription("Starts the round play of a game");
		def.addParameter("gameId", "Game ID", true);
		def.setHashKey(lHashEnforcement, HASH_KEY);
		APICalls.addRoute(def);
		
		// -----------------------------------------
			
		def = new MethodDefinition( "music/GetRound" , GameAPI.class, "getRound");
		def.enableGET(true);
		def.authRequired(true);
		def.setSinceVersion("1.5");
		def.setOrder(60);
		def.setDescription("Get the round data");
		def.addParameter("gameId", "Game ID", true);
		// roundNum has no stated base, while questionIdx on AnswerRoundQuestion is documented as
		// starting at 0.
		def.addParameter("roundNum", "The round number to get information on", true);
		def.setHashKey(lHashEnforcement, HASH_KEY);
		APICalls.addRoute(def);
		
		// -----------------------------------------
		
		def = new MethodDefinition( "music/AnswerRoundQuestion" , GameAPI.class, "answerRoundQuestion");
		def.enablePOST(true);
		def.authRequired(true);
		def.setSinceVersion("1.5");
		def.setOrder(60);
		def.setDescription("Get the round data");
		def.addParameter("gameId", "Game ID", true);
		def.addParameter("roundNum", "The round number within the game", true);
		def.addParameter("questionIdx", "The question number within the round (starts at 0)", true);
		def.addParameter("userAnswer", "User Provided Answer", true);
		// bonusAnswer is passed with the flag false even though its description requires it when
		// mode=bonus, so that dependency on mode is stated only in the description text.
		def.addParameter("bonusAnswer", "Correct answer for a bonus round question (client should shuffle answers, this value is the correct answer) - required when mode=bonus", false);
		def.addParameter("points", "Points Recorded", true);
		def.addParameter("mode", "Mode ('normal' or 'bonus')", true);
		def.setHashKey(lHashEnforcement, HASH_KEY);
		APICalls.addRoute(def);

		// -----------------------------------------
		
		def = new MethodDefinition( "music/SongProtest" , GameAPI.class, "songProtest");
		def.enablePOST(true);
		def.authRequired(true);
		def.setSinceVersion("1.10");
		def.setOrder(70);
		def.setDescription("Protests a song, caller to provide reason");
		def.addParameter("songId", "Song ID", true);
		def.addParameter("reason", "Reason for protest", true);
		def.setHashKey(lHashEnforcement, HASH_KEY);
		APICalls.addRoute(def);
		
		// -----------------------------------------
		
		def = new MethodDefinition( "music/TestNotification" , GameUserAPI.class, "testNotification");
		def.enablePOST(true);
		def.authRequired(true);
		def.setSinceVersion("1.7");
		// setOrder(500) is the largest order value used in this method.
		def.setOrder(500);
		def.setDescription("Tests a notification delivery");
		def.addParameter("eventName", "Name of the event to test", true);
		def.setHashKey(lHashEnforcement, HASH_KEY);
		APICalls.addRoute(def);
		
		// -----------------------------------------

		def = new MethodDefinition( "music/SongSearch" , PlaylistAPI.class, "songSearch");
		def.enableGET(true);
		def.authRequired(true);
		def.setSinceVersion("1.10");
		def.setOrder(200);
		def.setDescription("Search for a song by name (or partial name) & artist");
		// title and artist are both passed with the flag false; the rule that at least one of the
		// two is needed appears only in their description strings.
		def.addParameter("title", "Song Title (requried if artist is not provided)", false);
		def.addParameter("artist", "Artist name (required if title is not provided)", false);
		def.setHashKey(lHashEnforcement, HASH_KEY);
		APICalls.addRoute(def);
		
		// -----------------------------------------
		
		def = new MethodDefinition( "music/PlaylistMgmt" , PlaylistAPI.class, "playlistMgmt");
		def.enablePOST(true);
		def.authRequired(true);
		def.setSinceVersion("1.10");
		def.setOrder(205);
		def.setDescription("Create/Edit/Delete a playlist");
		def.addParameter("playlistId", "A playlist ID (may be required based on action)", false);
		def.addParameter("songId", "A song ID (may be required based on action)", false);
		// action selects one of six operations named in its description. playlistId, songId, name
		// and index are each described as needed only for some actions, so all four are passed
		// with the flag false.
		def.addParameter("action", "Create | Update | Delete | AddSong | RemoveSong | RemoveSongByIndex", true);
		def.addParameter("name", "Playlist name (used in update and create call)", false);
		// Per its description, index is 0-based and used only with RemoveSongByIndex.
		def.addParameter("index", "0-based index of the song (used in RemoveSongByIndex call)", false);
		def.setHashKey(lHashEnforcement, HASH_KEY);
		APICalls.addRoute(def);
		
		// -----------------------------------------

		def = new MethodDefinition( "music/Playlist" , PlaylistAPI.class, "playlist");
		// Per the description, omitting playlistId returns a list of playlists instead of one
		// playlist's contents.
		def.enablePOST(true);
		def.authRequired(true);
		def.setSinceVersion("1.10");
		def.setOrder(210);
		def.setDescription("Returns the contents of the requested playlist or a list of playlists if no playlist id is provided");
		def.addParameter("playlistId", "A playlist ID (if ommitted a list of playlists will be returned)", false);
		def.setHashKey(lHashEnforcement, HASH_KEY);
		APICalls.addRoute(def);
		
		// -----------------------------------------
		
		def = new MethodDefinition( "music/Buy" , GameUserAPI.class, "buyLink");
		// Buy and ConfirmEmail call authRequired(false) and, like status and AddArtist, make no
		// setHashKey call.
		def.enableGET(true);
		def.authRequired(false);
		def.setSinceVersion("1.9");
		def.setOrder(60);
		def.setDescription("Redirect user to buy link for a given song id");
		def.addParameter("songId", "Song ID to forward user to for purchase", true);
		APICalls.addRoute(def);
		
		// -----------------------------------------
		
		def = new MethodDefinition( "music/ConfirmEmail" , BasicAPI.class, "confirmEmailAddress");
		def.enableGET(true);
		def.authRequired(false);
		def.setSinceVersion("1.9");
		def.setOrder(60);
		def.setDescription("Confirms a user account");
		def.addParameter("uid", "Request UID", true);
		APICalls.addRoute(def);
		
		// --------------------------------------------------------------------------------------------------------

		def = new MethodDefinition( "music/AddArtist" , AdminAPI.class, "addArtist");
		// The only route bound to AdminAPI; it calls authRequired(true) and is tagged "1.10".
		def.enablePOST(true);
		def.authRequired(true);
		def.setSinceVersion("1.10");
		def.setOrder(200);
		def.setDescription("Adds an artist and their top 100 songs to the database");
		def.addParameter("artistName", "Artist Name", true);
		def.addParameter("genre", "Genre Name", true);
		APICalls.addRoute(def);
		
		// --------------------------------------------------------------------------------------------------------

		if (!"t".equalsIgnoreCase(System.getProperty("DocsOnly"))) {

			// Reached only when DocsOnly is not "t" in any letter case. An unset property yields
			// null, and "t".equalsIgnoreCase(null) is false, so this branch runs by default.
			// Putting the literal first keeps the null case from throwing.
			try {
				// The four steps run in order inside one try, so if an early step throws, the
				// later ones are skipped. For example, a failure in Game.ensureIndexes means
				// Artist, Song and Genre setup never run.
				Game.ensureIndexes();
				Artist.ensureIndex();
				Song.ensureIndex();
				Genre.loadData();
			} catch (Exception e) {
				// The exception is logged and swallowed, so setup() returns normally and the
				// worker checks below still run even when index or genre setup failed.
				logger.error("Unable to set up the indexes and genres", e);
			}
			
			// Start background threads
			if ("t".equalsIgnoreCase(System.getProperty("GenerateRounds"))) {
				// Each worker has its own property, checked the same way as DocsOnly: only "t" or
				// "T" starts it, and an unset property leaves it off, so all three are off by
				// default. The checks are independent, so any combination can run.
				RoundGenerator rg = new RoundGenerator();
				// The worker is referenced only by a local variable, so nothing in this class can
				// reach it after it is started; the same holds for the two workers below.
				rg.start();
			}
	        
	        if ("t".equalsIgnoreCase(System.getProperty("SongLookup"))) {
	        	SongPartnerDataLookupSvc spdls = new SongPartnerDataLookupSvc();	
	        	spdls.start();
	        }

	        if ("t".equalsIgnoreCase(System.getProperty("GameArchiver"))) {
	        	GameArchiver ga = new GameArchiver();
	        	ga.start();
	        }
		
		}
		
	}
	

	
}
