// Stand-in for the platform class kd.bos.facade.FacadeResult: what a lifecycle facade hands back.
package kd.bos.facade;

public class FacadeResult {
}
