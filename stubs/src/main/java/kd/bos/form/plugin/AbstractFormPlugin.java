// Stand-in for the host platform's API (kd.bos): the base class of form plug-ins.
package kd.bos.form.plugin;

public abstract class AbstractFormPlugin implements IFormPlugin {
}
