/*
 * Enum names, read with name(), are used as the string keys for intent extras and stored
 * preferences, for example URL, TOKEN, COOKIE and STATUS.
 */
package app.lorvetra.nirousaz.common;

public enum Keys {
    TOKEN,
    SPLASH,
    ANDROID_UPDATE_CODE,
    VERSION_APP,
    AUTH_USER,
    TOKEN_NOTIFICATION,
    URL,
    COOKIE,
    STATUS,
    CHECK_UPDATE,
    FULL_NAME,
    AMOUNT,
    FRAGMENT_LOGIN,
    FRAGMENT_RESET_PASSWORD
}
