/*
 * Converts between schedule XML strings and Schedule objects. It reads both the current namespaced
 * format and legacy documents, but it always writes the current format through
 * ScheduleXmlConverter.
 */
package neo.xredsys.api.transformer;

import com.drasatia.common.util.xom.XOMUtilities;
import com.drasatia.domain.schedule.Schedule;
import com.drasatia.domain.schedule.ScheduleXmlConverter;

import java.io.StringReader;

import neo.util.collection.TwoWayTransformer;

import nu.xom.Document;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A transformer which transforms from/to a XML string containing a scheduler
 * document to a Schedule object.
 *
 */
public class StringScheduleTransformer extends TwoWayTransformer<String, Schedule> {
    private final Logger mLogger = LoggerFactory.getLogger(getClass());

    public StringScheduleTransformer() {
        super(String.class, Schedule.class);
    }

    @Override
    protected Schedule fromAtoB(String pScheduleXML) {
        Schedule schedule = null;

        if (StringUtils.isNotBlank(pScheduleXML)) {
            try {

                Document document = XOMUtilities.build(
                        XOMUtilities.createTrimWhitespaceNodeFactory(),
                        new StringReader(pScheduleXML));

                // A root element outside the current schedule namespace, including one with no
                // namespace, is treated as legacy. It is reparsed from the raw string by the
                // legacy Schedule class and then converted.
                boolean isLegacySchedule = !StringUtils.equals("http://xmlns.drasatia.com/2011/schedule", document.getRootElement().getNamespaceURI());

                if (isLegacySchedule) {
                    // We have an old legacy schedule. Convert it.
                    mLogger.debug("Found legacy schedule xml document. Now converting it to new Schedule");
                    neo.util.article.Schedule legacySchedule = new neo.util.article.Schedule(pScheduleXML);
                    schedule = LegacyScheduleConverter.fromLegacySchedule(legacySchedule);

                } else {
                    schedule = new ScheduleXmlConverter().toSchedule(document);
                }
            } catch (Exception e) {
                // Every parse or conversion failure is logged and yields null, including an
                // unknown legacy recurrence type; blank input also yields null.
                mLogger.error("Exception occurred while parsing schedule xml", e);
            }
        }

        return schedule;
    }

    @Override
    protected String fromBtoA(Schedule pSchedule) {
        // Legacy input therefore comes back out in the new format after one read and write.
        return pSchedule != null ? new ScheduleXmlConverter().toXml(pSchedule) : null;
    }
}
