/*
 * Holds the settings of one archive search: publications, match text, catalogs, date bounds,
 * result limits and state, plus option arrays and the result. Most members are plain accessors.
 * getFrom and getTo turn either the speed setting or the separate year/month/day fields into
 * timestamp bounds. A recognised speed gives a rolling start measured back from now, and any
 * non-empty speed removes the end bound. Otherwise the doFrom and doTo flags decide whether the
 * date fields produce a bound.
 */
package neo.xredsys.content;

import java.sql.Timestamp;

/**
* This is a helper class used to store details regarding an archive 
* search such as which fields to search, date interval and what to look 
* for.
*/
public class ArchiveSearchMeta {
    Object[] result = null;
    int pubId;
    int[] pubIds;
    /**
     * match defaults to "*". speed defaults to "", which means no rolling window, so getTo can use
     * the to-date fields.
     */
    String match = "*", speed = "", catalogType;
    int[] catalogs;
    boolean doFrom;
    int fromYear, fromMonth, fromDay;
    boolean doTo;
    int toYear, toMonth, toDay;
    int maxResults;
    int[] maxResultNumbers;
    int[] years;
    int[] months;
    String[] monthNames;
    int[] days;
    boolean showUsers = false;
    int state = -1;

    public ArchiveSearchMeta() {
    }

    public Object[] getResult() {
        return result;
    }

    public void setResult(Object[] result) {
        this.result = result;
    }

    public boolean getShowUsers() {
        return showUsers;
    }

    public void setShowUsers(boolean showUsers) {
        this.showUsers = showUsers;
    }

    public int getPublicationId() {
        return pubId;
    }

    public void setPublicationId(int pubId) {
        this.pubId = pubId;
    }

    public int[] getPublicationIds() {
        return pubIds;
    }

    public void setPublicationIds(int[] pubIds) {
        this.pubIds = pubIds;
    }

    public String getMatch() {
        return match;
    }

    public void setMatch(String match) {
        this.match = match;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getCatalogType() {
        return catalogType;
    }

    public void setCatalogType(String catalogType) {
        this.catalogType = catalogType;
    }

    public int[] getCatalogs() {
        return catalogs;
    }

    public void setCatalogs(int[] catalogs) {
        this.catalogs = catalogs;
    }

    public boolean getDoSearchFrom() {
        return doFrom;
    }

    public void setDoSearchFrom(boolean doFrom) {
        this.doFrom = doFrom;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * A speed of "24h", "week" or "month" takes precedence over doFrom. Any other speed falls
     * through to the from-date fields, but getTo still returns null for it.
     */
    public java.sql.Timestamp getFrom() {

        long time = System.currentTimeMillis();
        if (speed != null && speed.equals("24h")) {
            return new Timestamp(time - (1000 * 60 * 60 * 24));
        } else if (speed != null && speed.equals("week")) {
            return new Timestamp(time - (1000 * 60 * 60 * 24 * 7));
        } else if (speed != null && speed.equals("month")) {
            // The long literal is needed because 31 days in milliseconds is 2,678,400,000, which
            // is above the int maximum of 2,147,483,647. The 24h and week products, 86,400,000 and
            // 604,800,000, fit in an int.
            return new Timestamp(time - (1000L * 60 * 60 * 24 * 31));
        }

        if (doFrom) {
            java.util.Calendar cal = java.util.Calendar.getInstance();
            cal.set(java.util.Calendar.YEAR, fromYear);
            // fromMonth is 1-based and Calendar months are 0-based, so 3 becomes index 2, March.
            // The Calendar uses the default time zone.
            cal.set(java.util.Calendar.MONTH, fromMonth - 1);
            cal.set(java.util.Calendar.DAY_OF_MONTH, fromDay);
            // Clearing the time fields makes the bound 00:00:00.000 on the chosen day, so the
            // whole day is included.
            cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
            cal.set(java.util.Calendar.MINUTE, 0);
            cal.set(java.util.Calendar.MILLISECOND, 0);
            cal.set(java.util.Calendar.SECOND, 0);
            return new Timestamp(cal.getTime().getTime());
        }
        return null;
    }

    public int getFromYear() {
        return fromYear;
    }

    public void setFromYear(int fromYear) {
        this.fromYear = fromYear;
    }

    public int getFromMonth() {
        return fromMonth;
    }

    public void setFromMonth(int fromMonth) {
        this.fromMonth = fromMonth;
    }

    public int getFromDay() {
        return fromDay;
    }

    public void setFromDay(int fromDay) {
        this.fromDay = fromDay;
    }

    public boolean getDoSearchTo() {
        return doTo;
    }

    public void setDoSearchTo(boolean doTo) {
        this.doTo = doTo;
    }

    public java.sql.Timestamp getTo() {
        long time = System.currentTimeMillis();
        // Any non-empty speed drops the end bound, including values that getFrom does not
        // recognise.
        if (speed != null && !speed.equals("")) {
            return null;
        }
        if (doTo) {
            java.util.Calendar cal = java.util.Calendar.getInstance();
            cal.set(java.util.Calendar.YEAR, toYear);
            cal.set(java.util.Calendar.MONTH, toMonth - 1);
            cal.set(java.util.Calendar.DAY_OF_MONTH, toDay);
            // Setting 23:59:59 with 0 milliseconds places the end bound at the start of the chosen
            // day's last second.
            cal.set(java.util.Calendar.HOUR_OF_DAY, 23);
            cal.set(java.util.Calendar.MINUTE, 59);
            cal.set(java.util.Calendar.MILLISECOND, 0);
            cal.set(java.util.Calendar.SECOND, 59);

            return new Timestamp(cal.getTime().getTime());
        }
        return null;
    }

    public int getToYear() {
        return toYear;
    }

    public void setToYear(int toYear) {
        this.toYear = toYear;
    }

    public int getToMonth() {
        return toMonth;
    }

    public void setToMonth(int toMonth) {
        this.toMonth = toMonth;
    }

    public int getToDay() {
        return toDay;
    }

    public void setToDay(int toDay) {
        this.toDay = toDay;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    public int[] getMaxResultNumbers() {
        return maxResultNumbers;
    }

    public void setMaxResultNumbers(int[] maxResultNumbers) {
        this.maxResultNumbers = maxResultNumbers;
    }

    public int[] getYears() {
        return years;
    }

    public void setYears(int[] years) {
        this.years = years;
    }

    public int[] getMonths() {
        return months;
    };

    public void setMonths(int[] months) {
        this.months = months;
    }

    public String[] getMonthNames() {
        return monthNames;
    };

    public void setMonthNames(String[] monthNames) {
        this.monthNames = monthNames;
    }

    public int[] getDays() {
        return days;
    };

    public void setDays(int[] days) {
        this.days = days;
    }
}
