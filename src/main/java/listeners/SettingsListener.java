/*
 * Callbacks the settings dialog sends to its host as choices change.
 */
package listeners;

public interface SettingsListener {
    enum PriorityLevel { LOW, MEDIUM, HIGH }

    void onDone();

    void onPriorityChanged(PriorityLevel priorityLevel);

    void onStartAtBootChanged(boolean startAtBoot);
}
