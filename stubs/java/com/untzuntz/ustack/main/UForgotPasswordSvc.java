// Stand-in for uStack's UForgotPasswordSvc (not served): the new-password e-mail, only logged through UNotificationSvc.
package com.untzuntz.ustack.main;

import com.mongodb.DBObject;

public class UForgotPasswordSvc {

	public static void sendResetPassword(String actor, DBObject clientIP, String userName, String email, String fullName, String templateName, String password) {
		UNotificationSvc svc = new UNotificationSvc();
		svc.setData("userName", userName);
		svc.setData("fullName", fullName);
		svc.setData("password", password);
		svc.setData("clientIP", clientIP);
		svc.deliver("email", email, templateName);
	}

}
