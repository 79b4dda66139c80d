package neo.util.xml;

import neo.util.StringUtil;

public class ArticleUtil {

    /**
     * Runs fixAmp on text outside <preform>...</preform> blocks. Blocks, tags included, are copied
     * unchanged. An unclosed <preform> leaves everything from it to the end untouched.
     */
    public static String fixAmpOutsidePreform(String tmp) {
          if (StringUtil.isEmpty(tmp)) return tmp;
          java.lang.StringBuffer ret = new StringBuffer();
          int preFormStart = 0, preFormEnd = 0;
          int startIndex = 0;
          for (int i =0; i < tmp.length(); i++) {
            preFormStart = tmp.indexOf("<preform>", i);
            if (preFormStart >= 0) {
                ret.append(fixAmp(tmp.substring(startIndex, preFormStart)));
                preFormEnd = tmp.indexOf("</preform>", i);
                if (preFormEnd < 0) {
                    ret.append(tmp.substring(preFormStart, tmp.length()));
                    i = tmp.length();
                } else {
                    // 10 is the length of "</preform>", so scanning resumes just after the closing
                    // tag.
                    startIndex = preFormEnd+10;
                    i = preFormEnd+9;
                    ret.append(tmp.substring(preFormStart, preFormEnd+10));
                }
            } else {
                // Copies the text after the last block. Setting i to the length ends the loop.
                ret.append(fixAmp(tmp.substring(startIndex)));
                i = tmp.length();
            }
          }

          return ret.toString();
    }

    /**
     * Escapes each '&' to "&amp;" unless the text up to the next ';' holds only letters, digits or
     * '#'. "&amp;" and "&#233;" stay, while "a & b;" becomes "a &amp; b;".
     */
    public static String fixAmp(String tmp) {
        if (StringUtil.isEmpty(tmp)) return tmp;
        int startIndex = 0, and, semi;
        String tmp2;
        boolean forceConvert;
        while (startIndex < tmp.length()) {
            and = tmp.indexOf('&', startIndex);
            if (and < 0) break;  // no more ampersands
            semi = tmp.indexOf(';', and);
            forceConvert = false;
            if (semi < 0) {
                semi = tmp.length();
                forceConvert = true;
            }
            if (and >= 0) {
                tmp2 = tmp.substring(and+1, semi);
                // A trailing '&', or one with no later ';', is escaped without looking further:
                // "AT&T" becomes "AT&amp;T".
                if ((and+1 == tmp.length()) || forceConvert) {
                    tmp = tmp.substring(0, and) + "&amp;" + tmp.substring(and+1);
                    // 5 is the length of "&amp;", which skips the inserted text so it is not
                    // escaped again.
                    startIndex = and + 5;
                    continue;
                }
                startIndex = and + 1;
                for(int i=0; i<tmp2.length(); i++) {
                    if (!Character.isLetter(tmp2.charAt(i)) &&
                        !Character.isDigit(tmp2.charAt(i)) &&
                          tmp2.charAt(i) != '#' ) {
                        tmp = tmp.substring(0, and) + "&amp;" + tmp.substring(and+1);
                        i = tmp2.length();
                        startIndex = and + 4;
                    }
                    startIndex++;
                }

            } else {
                startIndex = tmp.length();
            }

        }
        return tmp;
    }


}
