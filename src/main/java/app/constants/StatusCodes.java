/*
 * Integer status codes named by their own values; CODE_2000, CODE_4000 and CODE_5000 also exist in
 * RequestCodes, so a class implementing both must qualify them.
 */
package app.constants;

public interface StatusCodes {

    int CODE_2000 = 2000;
    int CODE_2005 = 2005;

    int CODE_3000 = 3000;
    int CODE_3005 = 3005;

    int CODE_3010 = 3010;
    int CODE_3015 = 3015;

    int CODE_4000 = 4000;
    int CODE_4005 = 4005;
    int CODE_4040 = 4040;

    int CODE_5000 = 5000;
    int CODE_5005 = 5005;
    int CODE_5010 = 5010;
    int CODE_5015 = 5015;
}
