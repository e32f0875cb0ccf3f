/*
 * Integer request codes shared as implicitly public static final interface constants, each named
 * after its own value, so a code's role can only be found at the places that use it.
 */
package app.constants;

public interface RequestCodes {
    int CODE_1000 = 1000;
    int CODE_1005 = 1005;

    int CODE_1010 = 1010;
    int CODE_1015 = 1015;

    int CODE_1020 = 1020;
    int CODE_1025 = 1025;

    int CODE_1030 = 1030;
    int CODE_1035 = 1035;

    int CODE_1040 = 1040;
    int CODE_1045 = 1045;

    int CODE_1050 = 1050;
    int CODE_1055 = 1055;

    int CODE_2000 = 2000;
    int CODE_2010 = 2010;
    int CODE_2020 = 2020;
    int CODE_2030 = 2030;
    int CODE_2035 = 2035;

    int CODE_3020 = 3020;

    int CODE_4000 = 4000;
    int CODE_4010 = 4010;

    int CODE_5000 = 5000;
    int CODE_6000 = 6000;
}
