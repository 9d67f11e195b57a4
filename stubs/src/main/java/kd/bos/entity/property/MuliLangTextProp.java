// Stand-in for the host platform: multilingual text field.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class MuliLangTextProp extends DynamicSimpleProperty {
    private final int maxLenth;

    public MuliLangTextProp(String name, int maxLenth) {
        super(name, OrmLocaleValue.class, null);
        this.maxLenth = maxLenth;
    }

    public int getMaxLenth() {
        return maxLenth;
    }
}
