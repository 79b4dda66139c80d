package neo.xredsys.api.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import neo.util.article.Schedule;
import neo.util.article.ScheduleInstance;
import neo.util.article.ScheduleIterator;
import neo.xredsys.api.Article;
import neo.xredsys.api.EventInstance;
import neo.xredsys.content.type.ArticleType;
import neo.xredsys.content.type.Field;
import neo.xredsys.content.type.Type;

/**
 * @deprecated wraps a ScheduleIterator as a standard java.util.Iterator
 *  and as such will enable consumers to break out of Drasatia's "named store"
 *  paradigm and access schedules with the ScheduleIterator
 */
@Deprecated
public class EventInstanceIterator implements Iterator {

    ScheduleIterator scheduleIterator;
    Article article;

    /**
     * creates an EventInstance iterator for all available Event
     * Instances from the supplied Article (any date)
     */
    public EventInstanceIterator(Article article) {
        this(article, null, null);
    }

    /**
     * creates an EventInstance iterator for all available Event
     * Instances from the supplied Article (as defined by start/end dates)
     */
    public EventInstanceIterator(Article article, Date start, Date end) {
        this.article = article;

        ArticleType articleType = article.getArticleType();
        // Without an article type an empty schedule is used, so the iterator yields nothing
        // instead of failing.
        if (articleType == null) {
            scheduleIterator =
                new ScheduleIterator(new Schedule(""), start, end);
            return;
        }

        Field[] fields = articleType.getFields();

        // use the first field of the schedule data type (8)
        for (int i = 0; i < fields.length; i++) {
            // Only the first matching field is read; any further schedule fields are ignored.
            if (fields[i].getType().getType() == Type.SCHEDULE) {
                Schedule schedule =
                    new Schedule(
                        article.getElementText(fields[i].getName()));

                scheduleIterator =
                    new ScheduleIterator(schedule, start, end);

                break;
            }
        }

        // This also covers a type with no schedule field, so scheduleIterator is never null after
        // construction.
        if (scheduleIterator == null) {
            scheduleIterator =
                new ScheduleIterator(new Schedule(""), start, end);
        }
    }
    /**
     * @see java.util.Iterator#remove()
     */
    public void remove() {
        scheduleIterator.remove();
    }

    /**
     * @see java.util.Iterator#hasNext()
     */
    public boolean hasNext() {
        return scheduleIterator.hasNext();
    }

    /**
     * @see java.util.Iterator#next()
     */
    public Object next() {

        // Each call wraps one schedule instance; the cast fails if the iterator yields anything
        // else.
        ScheduleInstance instance =
                scheduleIterator.next();

        EventInstance eventInstance =
            new ScheduleEventInstance(instance);

        return eventInstance;
    }

    /**
     * fetches (and moves past) EventInstances from the ScheduleIterator into
     * a static array with the specified limit
     */
    public EventInstance[] getEventInstances(int max) {
        Collection coll = new ArrayList();
        // The instances returned here are consumed, so later calls continue after them. A max of
        // zero or less returns an empty array.
        for (int i = 0; i < max && hasNext(); i++) {
            coll.add(next());
        }

        EventInstance[] array = new EventInstance[coll.size()];
        return (EventInstance[]) coll.toArray(array);
    }

    /**
     * Internal adapter class that masquerades as a EventInstance while
     * really adapting the backing class ScheduleInstance
     */
     class ScheduleEventInstance implements EventInstance {

        /**
         * Non-static so that getArticleId and getArticle can read the outer iterator's article.
         * Only the start and end times come from the schedule; id, status, note and the string ids
         * are fixed values.
         */
        ScheduleInstance instance;

        ScheduleEventInstance(ScheduleInstance scheduleInstance) {
            instance = scheduleInstance;
        }
        /**
         * @see neo.xredsys.api.EventInstance#getId()
         */
        public int getId() {
            return 0;
        }

        /**
         * @see neo.xredsys.api.EventInstance#getArticleId()
         */
        public int getArticleId() {
            return article.getId();
        }

        /**
         * @see neo.xredsys.api.EventInstance#getScheduleId()
         */
        public String getScheduleId() {
            return ""; // unknown
        }

        /**
         * @see neo.xredsys.api.EventInstance#getArticle()
         */
        public Article getArticle() {
            return article;
        }

        /**
         * @see neo.xredsys.api.EventInstance#getStartTime()
         */
        public Date getStartTime() {
            return instance.getStartTime();
        }

        /**
         * @see neo.xredsys.api.EventInstance#getEndTime()
         */
        public Date getEndTime() {
            return instance.getEndTime();
        }

        /**
         * @see neo.xredsys.api.EventInstance#getStatus()
         */
        public int getStatus() {
            return 0;
        }

        /**
         * @see neo.xredsys.api.EventInstance#getNote()
         */
        public String getNote() {
            return "";
        }

        /**
         * @see neo.xredsys.api.EventInstance#getExternalId()
         */
        public String getExternalId() {
            return "";
        }

    }

}
