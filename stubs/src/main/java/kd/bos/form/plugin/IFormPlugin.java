// Stand-in for the host platform's API (kd.bos): a plug-in of a form.
package kd.bos.form.plugin;

public interface IFormPlugin {
}
