package so.plotline.insights.Helpers;

import java.util.HashSet;
import java.util.Set;

/** The studies this session has shown: each study shows once until reset. */
public class EventTracker {
    private static EventTracker instance;
    private final Set<String> shownStudies = new HashSet<>();

    public static synchronized EventTracker getInstance() {
        if (instance == null) {
            instance = new EventTracker();
        }
        return instance;
    }

    /** True the first time, when the study may be shown. */
    public synchronized boolean markShown(String studyId) {
        return shownStudies.add(studyId);
    }

    public synchronized void reset() {
        shownStudies.clear();
    }
}
