/*
 * Integer error codes shared as implicitly public static final interface constants.
 */
package app.constants;

public interface ErrorCodes {

    int CODE_8000 = 8000;
    int CODE_8005 = 8005;

    int CODE_8100 = 8100;
    int CODE_8105 = 8105;

    int CODE_8205 = 8205;
    int CODE_8200 = 8200;
    int CODE_8205_ALT = 8205;

    int CODE_9000 = 9000;
    int CODE_9005 = 9005;
}
