// Stand-in for the host platform: the base of plug-ins of base data and bill forms.
package kd.bos.base;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBasePlugIn extends AbstractFormPlugin {
}
