// Stand-in for the host platform's API (kd.bos): the state of a workflow process of a bill (this host runs no workflows, so none exist).
package kd.bos.workflow.api;

public class BizProcessStatus {
}
