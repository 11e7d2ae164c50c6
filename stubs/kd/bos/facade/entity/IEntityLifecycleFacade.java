// Stand-in for the platform interface kd.bos.facade.entity.IEntityLifecycleFacade: the hooks of an entity operation, each doing nothing by default.
package kd.bos.facade.entity;

import java.util.Map;

import kd.bos.facade.FacadeResult;

public interface IEntityLifecycleFacade {

    default FacadeResult beforeFireInitialize() {
        return null;
    }

    default FacadeResult afterFireInitialize() {
        return null;
    }

    default FacadeResult afterRelease() {
        return null;
    }

    default FacadeResult beforeFireBeforeDoOperation() {
        return null;
    }

    default FacadeResult afterFireBeforeDoOperation() {
        return null;
    }

    default FacadeResult beforeFireBeforeExecuteOperationTransaction() {
        return null;
    }

    default FacadeResult afterFireBeforeExecuteOperationTransaction() {
        return null;
    }

    default FacadeResult beforeFireBeginOperationTransaction() {
        return null;
    }

    default FacadeResult afterFireBeginOperationTransaction() {
        return null;
    }

    default FacadeResult beforeFireEndOperationTransaction() {
        return null;
    }

    default FacadeResult afterFireEndOperationTransaction() {
        return null;
    }

    default FacadeResult beforeFireAfterExecuteOperationTransaction() {
        return null;
    }

    default FacadeResult afterFireAfterExecuteOperationTransaction() {
        return null;
    }

    default FacadeResult beforeFireReturnOperation() {
        return null;
    }

    default FacadeResult afterFireReturnOperation() {
        return null;
    }

    default FacadeResult afterInitialize(Map<String, Object> params) {
        return null;
    }

    default FacadeResult addDefaultValidator(Map<String, Object> params) {
        return null;
    }

    default FacadeResult afterPreparePropertysFirst(Map<String, Object> params) {
        return null;
    }

    default FacadeResult afterPreparePropertys(Map<String, Object> params) {
        return null;
    }

    default FacadeResult beforeDoExecute(Map<String, Object> params) {
        return null;
    }

    default FacadeResult doExecute(Map<String, Object> params) {
        return null;
    }

    default FacadeResult beforeCallOperationTransaction(Map<String, Object> params) {
        return null;
    }

    default FacadeResult afterUpdateBillStatus(Map<String, Object> params) {
        return null;
    }

    default FacadeResult beforeExecuteOperate(Map<String, Object> params) {
        return null;
    }

    default FacadeResult afterExecuteOperate(Map<String, Object> params) {
        return null;
    }

    default FacadeResult afterCallOperationTransaction(Map<String, Object> params) {
        return null;
    }

    default FacadeResult afterCommit(Map<String, Object> params) {
        return null;
    }

    default FacadeResult afterRollback(Map<String, Object> params) {
        return null;
    }

    default FacadeResult callOperation(Map<String, Object> params) {
        return null;
    }

    default FacadeResult callOperationTransaction(Map<String, Object> params) {
        return null;
    }

    default FacadeResult getPermValidateContext(Map<String, Object> params) {
        return null;
    }
}
