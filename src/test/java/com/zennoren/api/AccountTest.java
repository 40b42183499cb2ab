/*
 * Drives the account routes of the running server over HTTP and checks each answer against what
 * the data layer then holds (accounts, device lists, notification subscriptions) and against the
 * logged deliveries. Most tests sign up a user with a unique name, so they share no accounts. The
 * two tests keyed on a fixed Facebook id first delete any account left holding it. Mails and
 * pushes are found with delivery(), which returns the newest matching line, or with since(), which
 * returns only lines logged after a marked count. data() then parses the JSON payload of the
 * chosen line.
 */
package com.zennoren.api;

import static org.junit.Assert.*;

import com.mongodb.DBObject;
import com.mongodb.util.JSON;
import com.untzuntz.ustack.aaa.ResourceDefinition;
import com.untzuntz.ustack.aaa.ResourceLink;
import com.untzuntz.ustack.data.NotificationInst;
import com.untzuntz.ustack.data.UserAccount;
import com.zennoren.ServerTestBase;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;

/** Account routes: hash test, status, password reset, authentication, Facebook/OpenID, sign-up, devices, notifications */
public class AccountTest extends ServerTestBase {

	/**
	 * Events for which ManageDeviceID must create one ios-push subscription per added device and
	 * drop them all when the device is removed.
	 */
	private static final String[] PUSH_EVENTS = { "music.game.finished", "music.game.nextround", "music.game.invite.existinguser" };

	private static Answer auth(String user, String password) throws Exception {
		// Sends the password as accesscode under the signed test key. Tests only read the status
		// (401 refused, 200 accepted) or the JSON of the answer.
		return call("GET", "music/Authentication", "username", user, "accesscode", password);
	}

	/** The data of a delivery line */
	private static DBObject data(String line) {
		return (DBObject) JSON.parse(line.substring(line.indexOf("] ") + 2));
	}

	/** The deliveries logged since the n-th */
	private static String since(int n) {
		// The synchronized list must be locked while a subList view is read, because the appender
		// may add lines concurrently. n must not exceed the current size, or subList throws.
		synchronized (deliveries) {
			return String.join("\n", deliveries.subList(n, deliveries.size()));
		}
	}

	/** Removes any account that holds the Facebook id, so the test starts without one */
	private static void dropFacebookAccounts(String id) {
		// Repeats the lookup until it returns null, so every account holding the id is deleted,
		// not only the first.
		for (UserAccount old; (old = UserAccount.getByField("facebookId", id)) != null; )
			old.delete();
	}

	@Test
	public void hashtestAcceptsOnlyTheTestKey() throws Exception {
		// The route accepts a signature made with TESTKEY and refuses the normal KEY with 403.
		assertEquals("SUCCESS", callWithKey("TESTKEY", "GET", "test/hashtest", "anyparam1", "x").json().get("status"));
		assertEquals(403, call("GET", "test/hashtest", "anyparam1", "x").status);
	}

	@Test
	public void statusTimesMongoAndAnswersPingdomAndForced() throws Exception {
		String plain = call("GET", "music/status").body;
		// The plain answer is SUCCESS followed by a number; the pingdom type wraps that number as
		// response_time in XML. With forceResult=success the fixed text SUCCESS:1 comes back even
		// though pingdom was asked for.
		assertTrue(plain, plain.matches("SUCCESS:\\d+"));
		String xml = call("GET", "music/status", "type", "pingdom").body;
		assertTrue(xml, xml.matches("<pingdom_http_custom_check><status>OK</status><response_time>\\d+</response_time></pingdom_http_custom_check>\\s*"));
		assertEquals("SUCCESS:1", call("GET", "music/status", "forceResult", "success", "type", "pingdom").body);
	}

	@Test
	public void forgotPasswordMailsTheResetLink() throws Exception {
		String u = signup(unique("fp"));
		assertEquals("SUCCESS", call("POST", "music/ForgotPassword", "userName", u).json().get("status"));
		// delivery scans from the newest line, so this is the reset mail just sent to this user.
		String line = delivery("deliver email to " + u + "@example.com [music.passwordreset]");
		assertEquals("http://api.songquiz.example/passwordreset.html?userName=" + u, data(line).get("resetUrl"));
	}

	@Test
	public void resetPasswordSetsANewMailedPasswordEachTime() throws Exception {
		// mailed collects the password carried by each of the two reset mails.
		String u = signup(unique("rp")), mailed[] = new String[2];
		for (int i = 0; i < 2; i++) {
			assertEquals("SUCCESS", call("POST", "music/ResetPassword", "userName", u).json().get("status"));
			// The extra filter text requires a JSON key named password, and newest-first search
			// gives the mail from this iteration.
			mailed[i] = (String) data(delivery("deliver email to " + u + "@example.com [music.passwordreset]", "\"password\"")).get("password");
		}
		assertNotEquals(mailed[0], mailed[1]);
		// After two resets only the newest password works, and only in its hashed form: the first
		// 32 of the 64 hex characters of its SHA-256. The original password, the older reset's
		// hash and the raw newest password are all refused.
		assertEquals(401, auth(u, PASSWORD).status);
		assertEquals(401, auth(u, DigestUtils.sha256Hex(mailed[0]).substring(0, 32)).status);
		assertEquals(401, auth(u, mailed[1]).status);
		assertEquals("SUCCESS", auth(u, DigestUtils.sha256Hex(mailed[1]).substring(0, 32)).json().get("status"));
		// An unknown user name gets the same generic error text as any other failure.
		assertEquals("Error during forgot password request", call("POST", "music/ResetPassword", "userName", unique("nobody")).json().get("errorText"));
	}

	@Test(timeout = 10000)
	public void authenticationAnswersTheRoleAndSubscribesIOSDevices() throws Exception {
		String u = signup(unique("au")), dev = "dev-" + u;
		UserAccount acct = UserAccount.getUser(u);
		// The role link and an ios device are stored straight through the data layer before
		// logging in, so no device route is involved.
		acct.addResourceLink(new ResourceLink(ResourceDefinition.getByName("Tunes With Friends"), "Beta"));
		acct.addDeviceID("ios", dev);
		acct.save(u);

		Answer wrong = auth(u, "wrong");
		assertEquals(401, wrong.status);
		assertEquals("Invalid Username/Password", wrong.json().get("errorText"));

		DBObject a = auth(u, PASSWORD).json();
		assertEquals("Beta", a.get("role"));
		// A Beta role answers with code value twf-beta; compare twf-production for sign-ups below.
		assertEquals("twf-beta", ((DBObject) a.get("code")).get("value"));
		as(u, "POST", "music/TestNotification", "eventName", "music.game.nextround");
		// Only Authentication ran for this user, so a push reaching the device shows that logging
		// in subscribed it.
		assertNotNull(delivery("deliver ios-push to " + dev + " [music.game.nextround]"));
	}

	@Test
	public void facebookAuthenticationMakesTheAccountOnceAndMovesInvitedGames() throws Exception {
		dropFacebookAccounts("100001");
		String u = signup(unique("fa"));
		String game = (String) as(u, "POST", "music/NewGame", "type", "NAME_THAT_TUNE_SONG_GROUP").json().get("data");
		// The Facebook id is invited before any account holds it.
		as(u, "POST", "music/InviteParticipant", "gameId", game, "type", "facebook", "invitee", "100001", "inviteePrettyName", "Al");

		DBObject fb = call("GET", "music/FacebookAuthentication", "userId", "100001", "accessToken", "fb-token-alice").json();
		// The account name is "fb" followed by the Facebook user id. The repeated login must
		// return an equal answer, so no second account is made.
		assertEquals("fb100001", fb.get("username"));
		assertEquals(fb, call("GET", "music/FacebookAuthentication", "userId", "100001", "accessToken", "fb-token-alice").json());
		// Logs in as the new account with its accesscodeH2 and s2=true. The game must be readable
		// and show the name the Facebook login supplied, so the invite was moved to that account.
		Answer g = call("GET", "music/GetGame", "gameId", game, "username", "fb100001", "accesscode", (String) fb.get("accesscodeH2"), "s2", "true");
		assertEquals(g.body, 200, g.status);
		assertTrue(g.body, g.body.contains("Alice Archer"));

		assertEquals("Invalid Facebook Username/Access Token",
				call("GET", "music/FacebookAuthentication", "userId", "100001", "accessToken", "bad").json().get("errorText"));
	}

	@Test
	public void signupMakesAProductionAccountAndRefusesBadInput() throws Exception {
		String u = signup(unique("su")), v = unique("sv");
		// v is never created: each refused sign-up below names it, and the final assertNull shows
		// none of them stored an account.
		assertEquals("Username exists", call("POST", "music/Signup", "userName", u, "password", "other", "inviteCode", "2meters", "emailAddress", v + "@example.com").json().get("errorText"));
		assertEquals("Missing required parameter : inviteCode", call("POST", "music/Signup", "userName", v, "password", "p").json().get("errorText"));
		assertEquals("Invalid invitation code", call("POST", "music/Signup", "userName", v, "password", "p", "inviteCode", "1meter").json().get("errorText"));
		assertEquals("Invalid data values [Email]",
				call("POST", "music/Signup", "userName", v, "password", "p", "inviteCode", "2meters", "emailAddress", "not-an-address").json().get("errorText"));

		DBObject a = auth(u, PASSWORD).json();
		// Sign-up without a link grants the Production role, answered as twf-production.
		assertEquals("Production", a.get("role"));
		assertEquals("twf-production", ((DBObject) a.get("code")).get("value"));
		assertNotNull(delivery("deliver email to " + u + "@example.com [music.emailverification]"));
		UserAccount acct = UserAccount.getUser(u);
		assertTrue(acct.hasRole("Tunes With Friends", "Production"));
		assertEquals(u + "@example.com", acct.getPrimaryEmail());
		assertNull(UserAccount.getUser(v));
	}

	@Test
	public void updateUserStoresPasswordAndEmail() throws Exception {
		String u = signup(unique("uu"));
		assertEquals("User Updated", as(u, "POST", "music/UpdateUser", "newPassword", "newpw1", "emailAddress", "New@Example.com").json().get("data"));
		assertEquals(401, auth(u, PASSWORD).status);
		assertEquals(200, auth(u, "newpw1").status);
		assertEquals("new@example.com", UserAccount.getUser(u).getPrimaryEmail());
	}

	@Test
	public void manageDeviceIdAddsAndRemovesTheDeviceAndItsPushSubscriptions() throws Exception {
		String u = signup(unique("md")), dev = "dev-" + u;
		as(u, "POST", "music/ManageDeviceID", "action", "add", "deviceType", "ios", "deviceId", dev);
		// The device's subscriptions are looked up per event with the device id as target.
		assertEquals(dev, UserAccount.getUser(u).getDevices("ios").get(0).get("deviceId"));
		for (String e : PUSH_EVENTS)
			assertEquals(e, 1, NotificationInst.getNotification(u, e, "ios-push", dev).size());

		as(u, "POST", "music/ManageDeviceID", "action", "remove", "deviceType", "ios", "deviceId", dev);
		assertTrue(UserAccount.getUser(u).getDevices("ios").isEmpty());
		for (String e : PUSH_EVENTS)
			assertTrue(e, NotificationInst.getNotifications(e, u).isEmpty());
	}

	@Test
	public void linkOpenIdStoresTheMappingAndMergesTheOlderFacebookAccount() throws Exception {
		dropFacebookAccounts("100002");
		// A Facebook-only account is created first and owns a game before the regular user links
		// the same Facebook id.
		String fb = (String) call("GET", "music/FacebookAuthentication", "userId", "100002", "accessToken", "fb-token-bruno").json().get("accesscodeH2");
		String game = (String) call("POST", "music/NewGame", "type", "NAME_THAT_TUNE_SONG_GROUP", "username", "fb100002", "accesscode", fb, "s2", "true").json().get("data");
		String u = signup(unique("lo"));

		// Linking stores the Facebook id and token mapping on the user and removes the older
		// fb100002 account. Its game stays readable by the linking user.
		as(u, "POST", "music/LinkOpenID", "openIdSource", "facebook", "openIdToken", "fb-token-bruno", "openIdSecret", "s", "openIdUserName", "100002");
		UserAccount acct = UserAccount.getUser(u);
		assertEquals("100002", acct.get("facebookId"));
		assertEquals("fb-token-bruno", ((DBObject) acct.getList("apiMappings").get(0)).get("accessToken"));
		assertNull(UserAccount.getUser("fb100002"));
		assertEquals(200, as(u, "GET", "music/GetGame", "gameId", game).status);
	}

	@Test
	public void unlinkOpenIdRemovesTheStoredMapping() throws Exception {
		String u = signup(unique("ul"));
		// A google link without openIdUserName still stores one mapping; unlinking by source and
		// token empties the list.
		as(u, "POST", "music/LinkOpenID", "openIdSource", "google", "openIdToken", "t", "openIdSecret", "s");
		assertEquals(1, UserAccount.getUser(u).getList("apiMappings").size());
		assertEquals("User OpenID Unlinked", as(u, "POST", "music/UnlinkOpenID", "openIdSource", "google", "openIdToken", "t").json().get("data"));
		assertTrue(UserAccount.getUser(u).getList("apiMappings").isEmpty());
	}

	@Test(timeout = 10000)
	public void testNotificationDeliversToTheSubscriberAndAnswers() throws Exception {
		// n marks the delivery count before the call, so only lines logged by this call are
		// searched. The admin logs in with the AdminPassword property set when the server started.
		int n = deliveries.size();
		Answer a = call("POST", "music/TestNotification", "eventName", "music.songprotest", "username", "admin", "accesscode", "admin-secret");
		assertEquals("Notification Sent", a.json().get("data"));
		assertTrue(since(n), since(n).contains("deliver email to admin@tuneswithfriends.example [music.songprotest]"));
	}

	@Test
	public void confirmEmailMarksTheAccountAndRedirects() throws Exception {
		String u = signup(unique("ce"));
		// The verification mail's invite carries the uid that ConfirmEmail takes.
		DBObject invite = (DBObject) data(delivery("deliver email to " + u + "@example.com [music.emailverification]")).get("invite");
		Answer a = call("GET", "music/ConfirmEmail", "uid", (String) invite.get("uid"));
		assertEquals(307, a.status);
		assertEquals(base.replace("/api/", "/emailconfirmed.html"), a.location);
		assertEquals("true", UserAccount.getUser(u).get("emailConfirmed"));
	}

}
