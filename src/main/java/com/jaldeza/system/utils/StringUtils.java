/*
 * Text helpers. Search highlighting runs in four steps: divideString splits a query into
 * upper-case words and quoted phrases, markingSearchText finds each one in the source,
 * mergeOverlapping folds overlapping hits into single ranges, and tags are inserted from the end
 * backwards. The other helpers turn a stack trace into text, read a birth date from the digits of
 * an egn string, format minutes as hh:mm, title-case words and count substring occurrences.
 */
package com.jaldeza.system.utils;

import com.jaldeza.system.comparators.StringComparator;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class StringUtils {

	private StringUtils(){
	}

    /**
     * Wraps every occurrence of each search word in startTag and endTag. Matching is
     * case-insensitive only because the words are upper-cased by divideString and the source is
     * upper-cased here. Overlapping ranges are merged through mergeOverlapping.
     */
    public static String markingSearchText(String strSourse, String strSearch, String startTag,
                                             String endTag){
        ArrayList<String> words = StringUtils.divideString(strSearch);
        // Flat list of ranges: an even index holds a start offset and the following odd index
        // holds its exclusive end.
        ArrayList<Integer> coortRes = new ArrayList<Integer>();

        // The StringComparator order decides which word claims a range first.
        Collections.sort(words, new StringComparator());

        for (int i = 0; i < words.size(); i++){
            String tmpW = words.get(i);
            int start = 0;

            for (int j = 0; j < strSourse.length();){

                    // The search resumes at the end of the previous hit, so hits of the same word
                    // never overlap each other.
                    start = org.apache.commons.lang3.StringUtils.indexOf(strSourse.toUpperCase(), tmpW,j);
                    if (start >= 0){

                        if (!StringUtils.mergeOverlapping(coortRes, start, start + tmpW.length())) {                            
                            coortRes.add(start);
                            coortRes.add(start + tmpW.length());
                        }

                        j = start + tmpW.length();
                    }
                    else {
                       // Pushes j past the end to leave the loop once the word is no longer found.
                       j = strSourse.length()+ 1;
                    }

            }
        }

        // stupid sorting
        for (int x = 1; x < coortRes.size(); x++){
            // Bubble sort over all values. Merged ranges are disjoint, so sorting the flat values
            // keeps every start directly before its own end.
            for (int y = coortRes.size() - 1; y >= x; y--){
                if (coortRes.get(y - 1) > coortRes.get(y)) {
                    int b1 = coortRes.get(y - 1);
                    int b2 = coortRes.get(y);
                    coortRes.remove(y - 1);
                    coortRes.add(y - 1, b2);
                    coortRes.remove(y);
                    coortRes.add(y, b1);
                }
            }
        }

        // Works from the last range backwards, and inserts the end tag before the start tag, so
        // each insertion leaves earlier offsets valid. For "abc" with search "b" and tags "[" and
        // "]", the pair (1,2) gives "ab]c" and then "a[b]c".
        for (int j = coortRes.size() - 1; j >= 0;){
            strSourse = org.apache.commons.lang3.StringUtils.overlay(strSourse, endTag, coortRes.get(j), coortRes.get(j));
            j--;
            strSourse = org.apache.commons.lang3.StringUtils.overlay(strSourse, startTag, coortRes.get(j), coortRes
                    .get(j));
            j--;
        }

        return strSourse;
    }
	
	 /**
	  * The list holds start/end pairs. If the new range [a1,a2] overlaps an existing pair, that pair
	  * is replaced by their union (merged in turn with any other pair it overlaps) and true is
	  * returned, so nothing is added.
	  */
	 private static boolean mergeOverlapping(ArrayList<Integer> coortRes, int a1, int a2){
		        
		        for (int j = 0; j < coortRes.size(); j++){
		            int b1 = coortRes.get(j);
		            // The pre-increment consumes the end value, so the loop steps through the list
		            // one pair at a time.
		            int b2 = coortRes.get(++j);
		            // Comparisons are strict, so ranges that only touch, such as [0,2] and [2,4],
		            // stay separate.
		            if (a1 < b2 && a2 > b1) {
		                coortRes.remove(j);
		                coortRes.remove(j - 1);
		                // The old pair is removed before the union is checked against the rest.
		                // Only when the union overlaps nothing else is it appended as a new pair.
		                if (!mergeOverlapping(coortRes, Math.min(a1, b1), Math.max(a2, b2))) {
		                    coortRes.add(Math.min(a1, b1));
		                    coortRes.add(Math.max(a2, b2));
		                }
		                return true;
		            }
		        }
		        
		        return false;
		    }	

    public static ArrayList<String> divideString(String tekst){
        ArrayList<String> words = new ArrayList<String>();

        if (tekst == null) {
            return new ArrayList<String>();
        }

        int len = tekst.length();
        if (len == 0) {
            return new ArrayList<String>();
        }

        ArrayList<Long> places = new ArrayList<Long>();
        int begp = -1;
        int endp = 0;

        // Records the index of every double quote so that consecutive quotes can be paired into
        // phrases.
        for (int i = 0; i < tekst.length(); i++){
            String c = tekst.substring(i, i + 1);
            if ("\"".equals(c)) {
                places.add(Long.valueOf(i));
            }
        }

        for (int i = 0; i < places.size(); i++){
            if (begp == -1) {
                begp = places.get(i).intValue();
            }
            else {
                endp = places.get(i).intValue();

                // Each pair of quotes yields one phrase, and an unpaired last quote is ignored.
                // Given "new york" city in quotes, the list becomes NEW YORK, then NEW, YORK and
                // CITY from the split below.
                String tempWord = tekst.substring(begp + 1, endp);
                if (!"".equals(tempWord)) {
                    words.add(tempWord.toUpperCase());
                }
                endp = 0;
                begp = -1;
            }
        }

        // Every character not in this set, including digits, is part of a word. The quote and the
        // space split words like any other separator.
        String sp = "!@#$%^&*()_+=-][}{';|\":/\\.,?>< ";
        String tempWord = "";
        char[] ch = tekst.toCharArray();

        for (int i = 0; i < tekst.length(); i++){
            if (sp.indexOf(ch[i]) == -1) {
                tempWord = tempWord + ch[i];
            }
            else {
                if (!"".equals(tempWord)) {
                    words.add(tempWord.toUpperCase());
                }
                tempWord = "";
            }
        }

        // Adds the last word, which has no separator after it.
        if (!("".equals(tempWord.trim()))) {
            words.add(tempWord.toUpperCase());
        }
        return words;
    }

    public static String stack2string(Exception e) {
    try {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        // The stack trace is framed by dashed lines with CRLF line ends.
        return "------\r\n" + sw.toString() + "------\r\n";
    }
    catch (Exception e2) {
        return "bad stack2string";
    }
    }


  /** получаване на рождена дата от ЕГН - брой от 10 символа
     */

    public static Date birthdayFromEGN(String egn) throws ParseException{
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        // The first six characters are read as year, month and day digits. A shorter string throws
        // StringIndexOutOfBoundsException, and a non-numeric month throws NumberFormatException.
        String g = egn.substring(0,2);
        String m = egn.substring(2,4);
        String d = egn.substring(4,6);
        Integer mes = Integer.valueOf(m);
        Integer realM = 0;
        // A month field above 40 marks a birth from 2000 on: for "054212" the year is 2005 and the
        // month 42 - 40 = 2.
        if (mes>40){// роден след 1999 г.
            g = "20"+g;
            realM = mes - 40;
        }else{// роден през 1900-1999 г.
            g = "19"+g;
             realM = mes;
        }
        String mm = realM.toString();
        String dd = d+"."+mm+"."+g;

        // SimpleDateFormat is lenient by default, so an out-of-range day rolls into the next month
        // instead of failing.
        return sdf.parse(dd);
    }
    
    public static String minToHourString(Integer time){
        String znak = "";
        String minZ = "";
        String hourZ = "";
        if(time<0){
            znak="-";
        }
        // Integer division truncates toward zero, and abs is applied afterwards: -75 gives hours 1
        // and min 15, so the result is "-01:15". Values of 6000 or more give three or more hour
        // digits, such as "100:00".
        int hours  = Math.abs(time/60);
        int min  = Math.abs(time%60);
        if(min<10)
        {
            minZ="0";
        }
        if(hours<10)
        {
            hourZ = "0";
        }

        return znak+hourZ+hours+":"+minZ+min;

    }

    /*
    Title case first letter
     */

    public static String toTitleCase(String value){
        // Lower-casing first means only the first letter of each run of letters ends up
        // upper-case.
        value = value.toLowerCase();
        String lat = "abcdefghijklmnopqrstuvwxyz";
        String cyr = "\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0447\u0446\u0448\u0449\u044c\u044a\u044e\u044f";
        String patt = cyr+cyr.toUpperCase()+lat+lat.toUpperCase();

        String res = "";
        boolean sep = true;

        for(int i =0; i < value.length(); i++){
            String tek = value.substring(i,i+1);

            // Only letters in the cyr and lat sets count as word characters; any other character
            // starts a new word. For example, "o'NEIL-smith" becomes "O'Neil-Smith".
            if(patt.indexOf(tek)!=-1){
                if(sep){
                    res += tek.toUpperCase();
                }else{
                    res += tek;
                }
                sep = false;
            }else{
                res += tek;
                sep = true;
            }
        }
        return res;
    }

    public static int countMatches(String string, String substring){
        int count = 0;
        int idx = 0;
        while ((idx = string.indexOf(substring, idx))!=-1){
            // The search advances by just one character, so overlapping hits count: "aaa" contains
            // "aa" twice. An empty substring counts length + 1 positions, so "ab" gives 3.
            idx++;
            count++;
        }
        return count;
    }
}
