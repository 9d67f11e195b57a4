/*
 * Immutable argument to KMUrlCreator.getUrl, carrying the entity code and the record id, both
 * fixed in the constructor.
 */
package kd.bos.gptas.api.km.event;

/**
 * 链接生成事件：知识实体编码和知识记录 id
 */
public class UrlCreateEvent {

    private final String entityId;

    private final Long id;

    public UrlCreateEvent(String entityId, Long id) {
        this.entityId = entityId;
        this.id = id;
    }

    public String getEntityId() {
        return entityId;
    }

    public Long getId() {
        return id;
    }
}
