/*
 * Static checks that decide whether a string is a valid Bulgarian EGN, LNCH or BULSTAT number, a
 * date inside a window around today, an e-mail address or domain, text in given Cyrillic or Latin
 * character sets, a number or length within bounds, a Bulgarian mobile number, or a password of a
 * set strength. validateText maps an integer code to one of these checks, and
 * getValidationMethodsList returns a catalogue of check names with descriptions. The checks reuse
 * one another: the four date-window checks and isValidEGN call isDate, the three range checks call
 * isNumber, and isValidPass gets its regex from buildValidationPattern. The class has no fields,
 * so nothing is kept between calls and the methods may run in any order.
 */
package com.jaldeza.system.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Has no fields. Every check is static, and only getValidationMethodsList needs an instance.
 */
public class ValidationUtils {

    /**
     * Returns false for null before dispatch, so the called checks never see null from here. Codes
     * 1–19 and 21–27 each select one check. Code 20 and any other code fall to the default and
     * return true, so an unknown code accepts every non-null text. Code 27 always uses password
     * strength 1. Example: validateText("0888123456", 26) returns isBgMobile's answer, which is
     * true.
     */
    public static Boolean validateText(String textToValidate, int typeOfValidation) {
        if (textToValidate == null) return false;
        switch (typeOfValidation) {
            case 1:
                return isValidEGN(textToValidate);
            case 2:
                return isValidLNCH(textToValidate);
            case 3:
                return isValidBULSTAT(textToValidate);
            case 4:
                return isEmailValid(textToValidate);
            case 5:
                return isDomainValid(textToValidate);
            case 6:
                return isDate(textToValidate);
            case 7:
                return isNumber(textToValidate);
            case 8:
                return isNotBlank(textToValidate);
            case 9:
                return isLat(textToValidate);
            case 10:
                return isBg(textToValidate);
            case 11:
                return isBgWithDash(textToValidate);
            case 12:
                return isBgWithDashAndSpaces(textToValidate);
            case 13:
                return isBigBg(textToValidate);
            case 14:
                return isBigBgWithDash(textToValidate);
            case 15:
                return isBigBgWithDashAndSpace(textToValidate);
            case 16:
                return isSmallBg(textToValidate);
            case 17:
                return isSmallBgWithDash(textToValidate);
            case 18:
                return isSmallBgWithDashAndSpace(textToValidate);
            case 19:
                return isValidDateNotAfterToday(textToValidate);
            case 21:
                return isValidDateOnlyBeforeToday(textToValidate);
            case 22:
                return isValidDateOnlyAfterToday(textToValidate);
            case 23:
                return isLettersAndNumbers(textToValidate);
            case 24:
                return isBigLettersAndNumbers(textToValidate);
            case 25:
                return isSmallLettersAndNumbers(textToValidate);
            case 26:
                return isBgMobile(textToValidate);
            case 27:
                return isValidPass(textToValidate, 1);
            default:
                return true;
        }
    }

    /**
     * Builds one three-slot row per check, with slot 0 left null, slot 1 the method name and slot
     * 2 a Bulgarian description. Row order follows the switch codes only up to
     * isValidDateNotAfterToday. The switch skips code 20, and the list also holds the range and
     * length checks, which have no code, so a row's position is not its validateText code.
     */
    public ArrayList<Object[]> getValidationMethodsList() {
        ArrayList<Object[]> rows = new ArrayList<Object[]>();
        Object[] row = new Object[3];
        row[1] = "isValidEGN";
        row[2] = "Проверява дали подадената стойност е валидно ЕГН.";
        rows.add(row);
        row = new Object[3];
        row[1] = "isValidLNCH";
        row[2] = "Проверява дали подадената стойност е валидно ЛНЧ.";
        rows.add(row);
        row = new Object[3];
        row[1] = "isValidBULSTAT";
        row[2] = "Проверява дали подадената стойност е валиден БУЛСТАТ.";
        rows.add(row);
        row = new Object[3];
        row[1] = "isEmailValid";
        row[2] = "Проверява дали подадената стойност е валиден е-мейл.";
        rows.add(row);
        row = new Object[3];
        row[1] = "isDomainValid";
        row[2] = "Проверява дали подадената стойност е валиден домейн.";
        rows.add(row);
        row = new Object[3];
        row[1] = "isDate";
        row[2] = "Проверява дали подадената стойност е дата - формат ддММгггг.";
        rows.add(row);
        row = new Object[3];
        row[1] = "isNumber";
        row[2] = "Проверява дали подадената стойност е число.";
        rows.add(row);
        row = new Object[3];
        row[1] = "isNotBlank";
        row[2] = "Проверява дали подадената стойност не е празна.";
        rows.add(row);
        row = new Object[3];
        row[1] = "isLat";
        row[2] = "Проверява дали подадената стойност е на латиница.";
        rows.add(row);
        row = new Object[3];
        row[1] = "isBg";
        row[2] = "Проверява дали подадената стойност е на кирилица.";
        rows.add(row);
        row = new Object[3];
        row[1] = "isBgWithDash";
        row[2] = "Проверява дали подадената стойност е на кирилица с тире.";
        rows.add(row);
        row = new Object[3];
        row[1] = "isBgWithDashAndSpaces";
        row[2] = "Проверява дали подадената стойност е на кирилица с тире и интервал.";
        rows.add(row);
        row = new Object[3];
        row[1] = "isBigBg";
        row[2] = "Проверява дали подадената стойност е на кирилица с големи букви.";
        rows.add(row);
        row = new Object[3];
        row[1] = "isBigBgWithDash";
        row[2] = "Проверява дали подадената стойност е на кирилица с големи букви и тире.";
        rows.add(row);
        row = new Object[3];
        row[1] = "isBigBgWithDashAndSpace";
        row[2] = "Проверява дали подадената стойност е на кирилица с големи букви, тире и интервал.";
        rows.add(row);
        row = new Object[3];
        row[1] = "isSmallBg";
        row[2] = "Проверява дали подадената стойност е на кирилица с малки букви.";
        rows.add(row);
        row = new Object[3];
        row[1] = "isSmallBgWithDash";
        row[2] = "Проверява дали подадената стойност е на кирилица с малки букви и тире.";
        rows.add(row);
        row = new Object[3];
        row[1] = "isSmallBgWithDashAndSpace";
        row[2] = "Проверява дали подадената стойност е на кирилица с малки букви, тире и интервал.";
        rows.add(row);
        row = new Object[3];
        row[1] = "isValidDateNotAfterToday";
        row[2] = "Проверява дали подадената стойност е валидна дата, по-малка или равна на днешната";
        rows.add(row);
        row = new Object[3];
        row[1] = "isValidDateOnlyBeforeToday";
        row[2] = "Проверява дали подадената стойност е валидна дата, по-малка от днешната;";
        rows.add(row);
        row = new Object[3];
        row[1] = "isValidDateOnlyAfterToday";
        row[2] = "Проверява дали подадената стойност е валидна дата, по-голяма от днешната";
        rows.add(row);
        row = new Object[3];
        row[1] = "isLettersAndNumbers";
        row[2] = "Проверява дали подадената стойност съдържа само букви и цифри.";
        rows.add(row);
        row = new Object[3];
        row[1] = "isBigLettersAndNumbers";
        row[2] = "Проверява дали подадената стойност съдържа само големи букви и цифри.";
        rows.add(row);
        row = new Object[3];
        row[1] = "isSmallLettersAndNumbers";
        row[2] = "Проверява дали подадената стойност съдържа малки букви и цифри.";
        rows.add(row);
        row = new Object[3];
        row[1] = "isValidValueInteger";
        row[2] = "Проверява дали подадената стойност е цяло число в определен интервал.";
        rows.add(row);
        row = new Object[3];
        row[1] = "isValidValue";
        row[2] = "Проверява дали подадената стойност е число в определен интервал.";
        rows.add(row);
        row = new Object[3];
        row[1] = "isValidLength";
        row[2] = "Проверява дали дължината на подадения стринг е в определени граници.";
        rows.add(row);
        row = new Object[3];
        row[1] = "isBgMobile";
        row[2] = "Проверява дали подадения стринг е валиден български мобилен телефонен номер.";
        rows.add(row);
        row = new Object[3];
        row[1] = "isValidPass";
        row[2] = "Проверява дали подадения стринг е валидна парола.";
        rows.add(row);
        return rows;
    }

    /**
     * Each call compiles its pattern afresh. matches() must cover the whole text, and + rejects
     * the empty string. A null text throws NullPointerException from Pattern.matcher.
     */
    public static boolean isBg(String text) {
        // The ranges are the basic Cyrillic capitals U+0410–U+042F and small letters
        // U+0430–U+044F, so letters outside those blocks, digits and spaces all fail.
        Pattern pattern = Pattern.compile("^[а-яА-Я]+$");
        Matcher matcher = pattern.matcher(text);
        if (!matcher.matches()) return false;
        return true;
    }

    public static boolean isBgWithDash(String text) {
        // The escaped hyphen is a literal dash, so "Анна-Мария" matches but "Анна Мария" does not.
        Pattern pattern = Pattern.compile("^[а-яА-Я\\-]+$");
        Matcher matcher = pattern.matcher(text);
        if (!matcher.matches()) return false;
        return true;
    }

    public static boolean isBgWithDashAndSpaces(String text) {
        // Adds a space to the set, so a text made only of spaces or dashes also matches.
        Pattern pattern = Pattern.compile("^[а-яА-Я \\-]+$");
        Matcher matcher = pattern.matcher(text);
        if (!matcher.matches()) return false;
        return true;
    }

    public static boolean isBigBg(String text) {
        // Capitals only: "СОФИЯ" matches, while "София" fails on its small letters.
        Pattern pattern = Pattern.compile("^[А-Я]+$");
        Matcher matcher = pattern.matcher(text);
        if (!matcher.matches()) return false;
        return true;
    }

    public static boolean isBigBgWithDash(String text) {
        Pattern pattern = Pattern.compile("^[А-Я\\-]+$");
        Matcher matcher = pattern.matcher(text);
        if (!matcher.matches()) return false;
        return true;
    }

    public static boolean isBigBgWithDashAndSpace(String text) {
        Pattern pattern = Pattern.compile("^[А-Я \\-]+$");
        Matcher matcher = pattern.matcher(text);
        if (!matcher.matches()) return false;
        return true;
    }

    public static boolean isSmallBg(String text) {
        // Small letters only, from the U+0430–U+044F range.
        Pattern pattern = Pattern.compile("^[а-я]+$");
        Matcher matcher = pattern.matcher(text);
        if (!matcher.matches()) return false;
        return true;
    }

    public static boolean isSmallBgWithDash(String text) {
        Pattern pattern = Pattern.compile("^[а-я\\-]+$");
        Matcher matcher = pattern.matcher(text);
        if (!matcher.matches()) return false;
        return true;
    }

    public static boolean isSmallBgWithDashAndSpace(String text) {
        Pattern pattern = Pattern.compile("^[а-я \\-]+$");
        Matcher matcher = pattern.matcher(text);
        if (!matcher.matches()) return false;
        return true;
    }

    /**
     * Requires isDate to accept the first six characters before the strict ddMMyyyy parse, so the
     * text must pass both readings. Example: "15012020" passes isDate as year 15, month 1, day 20,
     * then parses as 15 January 2020. The result is true when that date is not after
     * DateUtils.startDate(now), so a date equal to the boundary passes.
     */
    public static boolean isValidDateNotAfterToday(String text) {
        if (isDate(text)) {
            DateFormat format = new SimpleDateFormat("ddMMyyyy");
            // Non-lenient parsing rejects out-of-range fields instead of rolling them over into
            // the next month.
            format.setLenient(false);
            try {
                Date date = format.parse(text);
                if (!date.after(DateUtils.startDate(new Date()))) {
                    return true;
                } else {
                    return false;
                }
            } catch (ParseException e) {
                // The parse is strict, so an impossible date such as 31022020 is invalid.
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Follows the same steps as isValidDateNotAfterToday with the comparison reversed: a date
     * equal to the start-of-today boundary or later passes, and an earlier date fails.
     */
    public static boolean isValidDateNotBeforeToday(String text) {
        if (isDate(text)) {
            DateFormat format = new SimpleDateFormat("ddMMyyyy");
            format.setLenient(false);
            try {
                Date date = format.parse(text);
                if (!date.before(DateUtils.startDate(new Date()))) {
                    return true;
                } else {
                    return false;
                }
            } catch (ParseException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * The comparison is strictly earlier than DateUtils.startDate(now), so a date equal to that
     * boundary fails.
     */
    public static boolean isValidDateOnlyBeforeToday(String text) {
        if (isDate(text)) {
            DateFormat format = new SimpleDateFormat("ddMMyyyy");
            format.setLenient(false);
            try {
                Date date = format.parse(text);
                if (date.before(DateUtils.startDate(new Date()))) {
                    return true;
                } else {
                    return false;
                }
            } catch (ParseException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    public static boolean isValidDateOnlyAfterToday(String text) {
        if (isDate(text)) {
            DateFormat format = new SimpleDateFormat("ddMMyyyy");
            format.setLenient(false);
            try {
                Date date = format.parse(text);
                // Compares with DateUtils.endDate(now) rather than startDate and uses a strict
                // after, so a date equal to that boundary fails.
                if (date.after(DateUtils.endDate(new Date()))) {
                    return true;
                } else {
                    return false;
                }
            } catch (ParseException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Allows basic Cyrillic and ASCII letters of both cases and ASCII digits. Spaces, dashes,
     * punctuation and an empty string fail.
     */
    public static boolean isLettersAndNumbers(String text) {
        Pattern pattern = Pattern.compile("^[а-яА-Яa-zA-Z0-9]+$");
        Matcher matcher = pattern.matcher(text);
        if (!matcher.matches()) return false;
        return true;
    }

    /**
     * Allows capital letters of both alphabets and digits: "АБ12CD" matches, while "аб12" fails.
     */
    public static boolean isBigLettersAndNumbers(String text) {
        Pattern pattern = Pattern.compile("^[А-ЯA-Z0-9]+$");
        Matcher matcher = pattern.matcher(text);
        if (!matcher.matches()) return false;
        return true;
    }

    /**
     * Allows only small letters of both alphabets and digits.
     */
    public static boolean isSmallLettersAndNumbers(String text) {
        Pattern pattern = Pattern.compile("^[а-яa-z0-9]+$");
        Matcher matcher = pattern.matcher(text);
        if (!matcher.matches()) return false;
        return true;
    }

    public static boolean isValidEGN(String egn) {
        // Trims before checking, so surrounding spaces are allowed, but the trimmed text must be
        // exactly 10 characters long.
        if (egn == null || egn.trim().length() != 10) {
            return false;
        } else {
            // The first six characters must form a date as isDate reads them, including the month
            // offsets it decodes.
            if (isDate(egn.trim().substring(0, 6)) == false) return false;
            egn = egn.trim();
            int arrTegla[] = {2, 4, 8, 5, 10, 9, 7, 3, 6};
            int a[] = new int[10];
            int b9;
            char b[] = egn.toCharArray();
            // Character.getNumericValue returns 10 or more for letters and -1 for symbols, so the
            // 0–9 range test rejects any non-digit.
            b9 = Character.getNumericValue(b[9]);
            if ((b9 < 0) || (b9 > 9)) {
                return false;
            }
            int sum = 0;
            for (int i = 0; i < 9; i++) {
                a[i] = Character.getNumericValue(b[i]);
                if ((a[i] < 0) || (a[i] > 9)) {
                    return false;
                }
                sum += arrTegla[i] * a[i];
            }
            // The weighted sum mod 11 gives the check digit, with 10 mapped to 0. Example:
            // 7501010010 sums 7*2 + 5*4 + 1*5 + 1*9 + 1*6 = 54, and 54 mod 11 = 10 becomes 0. That
            // matches the last digit, so the number is valid.
            sum = sum % 11;
            if (sum == 10)
                sum = 0;
            if (sum != Character.getNumericValue(b[9])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks only the first six characters as YYMMDD, so longer input such as a full EGN passes if
     * its prefix is a date. A string shorter than 6 characters is not a date, and a null throws
     * NullPointerException.
     */
    public static boolean isDate(String date) {
        int li_year, li_mon, li_day;
        int dayspermon[] = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        // A shorter text cannot hold the three two-digit fields.
        if (date.length() < 6) {
            return false;
        }

        try {
            // Integer.parseInt throws NumberFormatException for a non-digit pair, and the catch
            // turns that into false.
            li_year = Integer.parseInt(date.substring(0, 2)); // година

            li_mon = Integer.parseInt(date.substring(2, 4)); // месец

            li_day = Integer.parseInt(date.substring(4, 6)); // ден

            // A negative year can appear because parseInt accepts a leading minus sign, as in
            // "-10101".
            if ((li_year < 0) || (li_mon < 1) || (li_day < 1)) {
                return false;
            }
            // The & and | operators here evaluate both sides. Since & binds tighter than |, the
            // test reads as three ranges: 13–20, 33–40 and above 52.
            if ((li_mon >= 13) & (li_mon <= 20) | (li_mon >= 33) & (li_mon <= 40) | (li_mon > 52)) {
                // невалиден месец
                return false;
            }
            // Months 21–32 fall back to 1–12. For example, month 25 becomes 5.
            if ((li_mon >= 21) & (li_mon <= 32)) {
                // месец

                li_mon -= 20;
            }
            // Months 41–52 fall back to 1–12. For example, month 42 becomes 2.
            if ((li_mon >= 41) & (li_mon <= 52)) {
                li_mon -= 40;
            }
            // проверка за високосна година
            if ((li_mon == 2) && (li_year % 4 == 0)) {
                // Any two-digit year divisible by 4 counts as a leap year, including 00, so 000229
                // is a valid date while 010229 is not. The array is local, so this change lasts
                // only for the current call.
                dayspermon[1] = 29;
            }
            // The range checks above leave only months 1-12 here, so dayspermon is indexed within
            // bounds.
            if (li_day > dayspermon[li_mon - 1]) {
                // невалиден ден
                return false;
            }
        }
        catch (NumberFormatException nfe) {
            return false;
        }

        return true;
    }

    /*------------------------------------------------------------------------------
     * Проверка на Личен номер на чужденец
     *------------------------------------------------------------------------------*/

    public static boolean isValidLNCH(String lnch) {
        // A null value or a wrong trimmed length fails here, before any digit is read.
        if ((lnch == null) || (lnch.trim().length() != 10)) {
            return false;
        }
        lnch = lnch.trim();
        // Weights for the nine leading digits; the tenth character must equal the weighted sum mod
        // 10. Example: nine 1s sum to 91, so the last digit must be 1. The fifth weight 1 gives the
        // same remainder as the standard 11.
        int[] tegla = {21, 19, 17, 13, 1, 9, 7, 3, 1};
        int sum = 0;
        for (int i = 0; i < 9; i++) {
            // Only the first nine characters are tested as digits here.
            Character ch = lnch.charAt(i);
            if ((ch < '0') || (ch > '9')) {
                return false;
            }
            sum += Character.getNumericValue(ch) * tegla[i];
        }
        // The check digit is compared as text, so a tenth character that is not a digit can never
        // equal the one-digit remainder.
        String s = String.valueOf(sum % 10);
        if (!lnch.substring(9, 10).equalsIgnoreCase(s))
            return false;
        return true;
    }

    /*------------------------------------------------------------------------------
     * Проверка на БУЛСТАТ
     *------------------------------------------------------------------------------*/

    public static boolean isValidBULSTAT(String strBulstat) {
        // Character.getNumericValue gives 0 and 9 here, so these bounds are the plain digit range.
        // Letters give 10 or more and fail.
        int cif0 = Character.getNumericValue('0');
        int cif9 = Character.getNumericValue('9');
        int[] a = new int[13];
        int sum = 0;
        int leng;
        // A null argument throws NullPointerException at trim, whereas the EGN and LNCH checks
        // return false for null.
        strBulstat = strBulstat.trim();
        leng = strBulstat.length();
        // Only the 9-digit and 13-digit forms are accepted.
        if ((leng != 9) && (leng != 13)) {
            return false;
        }
        char b[] = strBulstat.toCharArray();
        for (int i = 0; i < b.length; i++) {
            a[i] = Character.getNumericValue(b[i]);
            if ((a[i] < cif0) || (a[i] > cif9))
                return false;
            // The first eight digits are weighted 1 to 8. Example: 12345678 sums to 204, and 204
            // mod 11 = 6, so 123456786 is valid.
            if (i < 8)
                sum += (i + 1) * a[i];
        }
        sum = sum % 11;
        // A remainder of 10 triggers a second pass with weights 3 to 10, and if that is also 10
        // the check digit is 0. Example: 05000000 first sums to 10. The second pass gives 5*4 =
        // 20, and 20 mod 11 = 9, so 050000009 is valid.
        if (sum == 10) {
            sum = 0;
            for (int i = 0; i < 8; i++) {
                sum += (i + 3) * a[i];
            }
            sum = sum % 11;
            if (sum == 10)
                sum = 0;
        }
        // For both lengths, the ninth digit must equal the computed check digit.
        if (sum != a[8])
            return false;

        // 13-цифрен код: проверка на последната цифра
        if (leng == 13) {
            // The 13-digit form checks digits nine to twelve with weights 2, 7, 3 and 5, and
            // retries with 4, 9, 5 and 7 on a remainder of 10. Example: 123456786 followed by 000
            // gives 2*6 = 12, and 12 mod 11 = 1, so 1234567860001 is valid.
            sum = 2 * a[8] + 7 * a[9] + 3 * a[10] + 5 * a[11];
            sum = sum % 11;
            if (sum == 10) {
                sum = 4 * a[8] + 9 * a[9] + 5 * a[10] + 7 * a[11];
                sum = sum % 11;
            }
            if (sum == 10)
                sum = 0;
            if (sum != a[12])
                return false;
        }

        return true;
    }

    /*------------------------------------------------------------------------------
     * Проверка на Email
     *------------------------------------------------------------------------------*/

    public static boolean isEmailValid(String email) {
        boolean lbReturn = true;
        // These are the special characters allowed in the local part. Each is escaped so that it
        // stays literal inside the character class.
        String sp = "\\!\\#\\$\\%\\&\\'\\*\\+\\-\\/\\=\\?\\^\\_\\`\\{\\|\\}\\~";
        String atext = "[a-zA-Z0-9" + sp + "]";
        String atom = atext + "+";
        String dotAtom = "\\." + atom;
        String localPart = atom + "(" + dotAtom + ")*";
        String letter = "[a-zA-Z]";
        String letDig = "[a-zA-Z0-9]";
        String letDigHyp = "[a-zA-Z0-9-]";
        // A domain label is either one letter or digit, or 2 to 63 characters that start and end
        // with one, with hyphens allowed inside.
        String rfcLabel = letDig + "(" + letDigHyp + "{0,61}" + letDig + ")?";
        String domain = rfcLabel + "(\\." + rfcLabel + ")*\\." + letter + "{2,6}";
        String addrSpec = "^" + localPart + "@" + domain + "$";

        // Create a Pattern object
        Pattern p = Pattern.compile(addrSpec);
        // The match must cover the whole address, and a null address throws NullPointerException
        // from the matcher.
        lbReturn = p.matcher(email).matches();
        return lbReturn;

    }

    /*------------------------------------------------------------------------------
     * Проверка на Домейн ИМЕ
     *------------------------------------------------------------------------------*/

    public static boolean isDomainValid(String tempDomain) {
        boolean lbReturn = true;
        String letter = "[a-zA-Z]";
        String letDig = "[a-zA-Z0-9]";
        String letDigHyp = "[a-zA-Z0-9-]";
        String rfcLabel = letDig + "(" + letDigHyp + "{0,61}" + letDig + ")?";
        String domain = rfcLabel + "(\\." + rfcLabel + ")*\\." + letter + "{2,6}";
        // Uses the same label rules as isEmailValid, without the local part.
        String addrSpec = "^" + domain + "$";

        // Create a Pattern object
        Pattern p = Pattern.compile(addrSpec);
        lbReturn = p.matcher(tempDomain).matches();

        if (lbReturn == false) {
            String addrSpec2 = "^(http:\\/\\/www\\.|https:\\/\\/www\\.|http:\\/\\/|https:\\/\\/)?(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)?(\\/.*)?$";
            Pattern p2 = Pattern.compile(addrSpec2);
            lbReturn = p2.matcher(tempDomain).matches();
        }
        return lbReturn;
    }

    public static boolean isNotBlank(String text) {
        int strLen;
        // Null and empty text both count as blank.
        if (text == null || (strLen = text.length()) == 0) {
            return false;
        }
        for (int i = 0; i < strLen; i++) {
            // The first non-whitespace character ends the scan with true. A text of only spaces,
            // tabs or line breaks returns false.
            if (!Character.isWhitespace(text.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNumber(String text) {
        try {
            // Double.parseDouble accepts forms such as " 12 ", "-3.5", "1e3", "NaN" and
            // "Infinity", so all of those count as numbers. A null throws NullPointerException,
            // which this catch does not handle.
            Double.parseDouble(text);
        }
        catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    public static boolean isLat(String text) {
        // Upper-casing first lets one A–Z range test cover both cases. Digits, spaces and letters
        // outside A–Z fail, while an empty string returns true because the loop never runs.
        String tmp = text.toUpperCase();
        for (int i = 0; i < tmp.length(); i++) {
            if ((tmp.charAt(i) < 'A') || (tmp.charAt(i) > 'Z')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Bounds are optional and inclusive, and a null or non-numeric bound is skipped. Example:
     * ("5", "1", "10") is true, while ("5", "x", "3") ignores the minimum and fails on 5 > 3.
     */
    public static boolean isValidValue(String number, String minValue, String maxValue) {
        if (!isNumber(number)) return false;
        double min;
        double max;
        double num = Double.parseDouble(number);
        if (minValue != null && isNumber(minValue.trim())) {
            min = Double.parseDouble(minValue.trim());
            if (num < min) return false;
        }
        if (maxValue != null && isNumber(maxValue.trim())) {
            max = Double.parseDouble(maxValue.trim());
            if (num > max) return false;
        }
        return true;
    }

    public static boolean isValidLength(String text, String minLenght, String maxLenght) {
        int min;
        int max;
        // Measures the trimmed text, so surrounding spaces do not count, and a null text throws
        // NullPointerException. Bounds are inclusive, and a null or non-numeric bound is skipped.
        int length = text.trim().length();
        if (minLenght != null && isNumber(minLenght.trim())) {
            // A bound that passes isNumber but is not an integer, such as "2.5", makes
            // Integer.parseInt throw NumberFormatException here.
            min = Integer.parseInt(minLenght.trim());
            if (length < min) return false;
        }
        if (maxLenght != null && isNumber(maxLenght.trim())) {
            max = Integer.parseInt(maxLenght.trim());
            if (length > max) return false;
        }
        return true;
    }

    public static boolean isValidValueInteger(String text, String minValue, String maxValue) {
        try {
            // The text must parse with Integer.parseInt, so decimals, surrounding spaces and
            // values beyond the int range fail.
            Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return false;
        }
        minValue = minValue != null ? minValue.trim() : null;
        maxValue = maxValue != null ? maxValue.trim() : null;
        // Unlike in isValidValue, a non-null bound that is not a number fails the whole check
        // instead of being skipped.
        if ((minValue != null && !isNumber(minValue)) || (maxValue != null && !isNumber(maxValue))) {
            return false;
        }
        int num = Integer.parseInt(text);
        double min;
        double max;
        // Bounds are read as doubles, so a fractional bound works: with a minimum of "1.5", text
        // "1" fails and "2" passes.
        if (minValue != null) {
            min = Double.parseDouble(minValue);
            if (num < min) return false;
        }
        if (maxValue != null) {
            max = Double.parseDouble(maxValue);
            if (num > max) return false;
        }
        return true;
    }

    public static boolean isBgMobile(String text) {
        // Accepts an optional +, a 359 or 0 prefix, then 8, one of 7, 8 or 9, and one more digit.
        // Two three-digit groups follow, each optionally preceded by a dash or a space, as in
        // "0888-123-456" or "+359888123456".
        Pattern pattern = Pattern.compile("^(\\+)?(359|0)8[789]\\d{1}(|-| )\\d{3}(|-| )\\d{3}$");
        Matcher matcher = pattern.matcher(text);
        if (!matcher.matches()) return false;
        return true;

    }

    public static String buildValidationPattern(boolean forceCapitalLetter, boolean forceSpecialChar, boolean forceNumber, boolean forceMask, int minLength, int maxLength) {
        StringBuilder mask = new StringBuilder("[");
        StringBuilder patternBuilder = new StringBuilder("(?=.*[a-z])");
        mask.append("a-z");
        patternBuilder.append(forceCapitalLetter ? "(?=.*[A-Z])" : "");
        mask.append(forceCapitalLetter ? "A-Z" : "");
        // Inside a character class $ and * are literal, so these five symbols are the only special
        // characters that count.
        patternBuilder.append(forceSpecialChar ? "(?=.*[@_$&*])" : "");
        mask.append(forceSpecialChar ? "@_$&*" : "");
        patternBuilder.append(forceNumber ? "(?=.*\\d)" : "");
        mask.append(forceNumber ? "\\d" : "");
        // The lookaheads consume nothing, so the character class repeated min..max times is
        // the whole match. Example: 8 and 15 give {8,15}. If forceMask is false, only the
        // quantifier is appended, and it then applies to the last lookahead.
        patternBuilder.append(forceMask ? mask.toString() + "]" : "").append("{" + minLength + "," + maxLength + "}");
        return patternBuilder.toString();
    }

    public static boolean isValidPass(String text, int strength) {
        String template = "";
        if (strength == 1) {
            template = buildValidationPattern(true, true, true, true, 8, 15);
        }
        if (strength == 2) {
            template = buildValidationPattern(true, false, true, true, 8, 15);
        }
        Pattern pattern = Pattern.compile(template);
        Matcher matcher = pattern.matcher(text);

        return matcher.matches();
    }

    /*
     * Проверява дали в полето няма нито един от символите в pattern
     *
     * Връща false - ако полето е null или празно, или съдържа
     * някой от символите в pattern
     *
     * Връща true - в останалите случаи
     */

    public static boolean isValidSimboli(String pattern, String pole) {
        // The characters of pattern are tested one by one with indexOf, not as a regex, so "<>"
        // rejects "a<b" and accepts "a.b". A null pattern throws NullPointerException once pole is
        // non-empty.
        if (pole == null) return false;

        if (pole.isEmpty()) return false;

        // An empty pattern forbids nothing, so any non-empty pole passes.
        if (pattern.isEmpty()) return true;

        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (pole.indexOf(c) >= 0) return false;
        }

        return true;
    }

}
