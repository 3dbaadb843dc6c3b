// Stand-in for the Facebook SDK (com.facebook.FacebookException), which no registry serves: an
// error of the sign-in service.
package com.facebook;

public class FacebookException extends RuntimeException {
}
