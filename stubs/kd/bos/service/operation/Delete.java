// Stand-in for the platform class kd.bos.service.operation.Delete: the delete operation.
package kd.bos.service.operation;

public class Delete {
}
