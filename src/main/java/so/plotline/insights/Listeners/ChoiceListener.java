package so.plotline.insights.Listeners;

import java.util.List;

/** Hears a question view's answer: the chosen option IDs, or closed with none. */
public interface ChoiceListener {
    void onAnswer(String questionId, Integer index, boolean closed, List<String> optionIds);
}
