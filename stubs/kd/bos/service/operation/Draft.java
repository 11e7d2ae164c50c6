// Stand-in for the platform class kd.bos.service.operation.Draft: the save operation.
package kd.bos.service.operation;

public class Draft {
}
