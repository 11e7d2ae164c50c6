// Stand-in for the platform class kd.bos.service.operation.Submit: the submit operation.
package kd.bos.service.operation;

public class Submit {
}
