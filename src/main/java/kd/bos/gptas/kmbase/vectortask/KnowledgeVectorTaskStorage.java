/*
 * Adds a knowledge-level progress update to the shared task storage. Under the given lock it
 * reloads the task, adds the sizes of the successful and completed knowledge id sets to its
 * running counts, stamps the update time and saves the task.
 */
package kd.bos.gptas.kmbase.vectortask;

import java.util.Optional;
import java.util.Set;

import kd.bos.gptas.api.vector.VectorTask;
import kd.bos.gptas.common.vectortask.storage.VectorTaskStorage;

public class KnowledgeVectorTaskStorage extends VectorTaskStorage {
    /**
     * update vector knowledge task info
     * @param successedKnowledgeIds fully successful knowledge ids
     * @param taskLock task thread lock
     * @param completedKnowledgeIds completed knowledge ids
     */
    public void updateTaskProcessedForKnl(String taskId, Set<Long> successedKnowledgeIds, Set<Long> completedKnowledgeIds, Object taskLock) {
        // Holding the caller's lock keeps this read, add and save from interleaving with other
        // writes under the same lock, which could otherwise lose an increment.
        synchronized (taskLock) {
            VectorTask task = Optional.ofNullable(getVectorTaskInfo(taskId))
                    .orElseThrow(() -> new IllegalArgumentException("Task not found: " + taskId));

            // Only the set sizes are added, so the counts are right only if each knowledge is
            // passed once per task. For example, a stored count of 3 plus a set of 2 gives 5.
            task.setSuccessKnowledgeCount(task.getSuccessKnowledgeCount() + successedKnowledgeIds.size());
            task.setCompletedKnowledgeCount(task.getCompletedKnowledgeCount() + completedKnowledgeIds.size());
            task.setUpdateTime(System.currentTimeMillis());
            saveVectorTask(task);
        }
    }
}
