/*
 * Fans each entity-lifecycle hook out to further IEntityLifecycleFacade objects and reduces their
 * results to one. The objects are made by reflection from class names, starting from a built-in
 * list with one entry. The first build in the process narrows a static list to the names that
 * loaded, and every later instance starts from that narrowed list. Each instance builds its
 * facades once, on its first hook call, and reuses them for all later hooks. Every hook calls the
 * facades in list order, each under its own trace span, and returns the last non-null result, or
 * null when none gives one.
 */
package kd.bos.product.opfacade;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.facade.FacadeResult;
import kd.bos.facade.entity.IEntityLifecycleFacade;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ConstellationOpFacadeProxy implements IEntityLifecycleFacade {

	/**
	 * Written to once, when a class name cannot be loaded, instantiated or cast.
	 */
	private static final Log log = LogFactory.getLog(ConstellationOpFacadeProxy.class);

	/**
	 * Built-in class names, read only while productProxyClassNames is still null; the capacity of
	 * 2 is an initial size, not a limit on entries.
	 */
	private static List<String> initProductProxyClassNames = new ArrayList<String>(2);
	static {
		initProductProxyClassNames.add("kd.bos.ext.bd.bizuniquecode.BizUniqueCodeFacade");
	}

	/**
	 * Static, so it is shared by every instance: null until the first facade build, then the names
	 * from initProductProxyClassNames that loaded, in the same order; once set it is never
	 * reassigned.
	 */
	private static List<String> productProxyClassNames;

	/**
	 * Span type given to EntityTracer.create by every hook, so all facade calls are traced under
	 * this one type.
	 */
	private static final String SPAN_TYPE = "opsfacade";

	/**
	 * Per-instance cache of built facades; null means not yet built.
	 */
	private List<IEntityLifecycleFacade> productProxyFacades;

	/**
	 * Lazily builds this instance's facades, so reflection runs once per instance rather than once
	 * per hook; callers get the cached list itself.
	 */
	private List<IEntityLifecycleFacade> createProductProxyFacades() {

		if (productProxyFacades != null) {
			return productProxyFacades;
		}

		List<IEntityLifecycleFacade> facades = new ArrayList<>();
		List<String> classNames = new ArrayList<String>(2);
		// On the first build the static list is still null, so the built-in names are used.
		// Example: if the single built-in name fails to load, facades stays empty and
		// productProxyClassNames becomes an empty list, so later instances try no class at all.
		if (productProxyClassNames != null) {
			classNames.addAll(productProxyClassNames);
		} else {
			classNames.addAll(initProductProxyClassNames);
		}

		List<String> existClassNames = new ArrayList<String>(2);
		// The order of this list sets the call order in every hook, and so decides which result
		// handleResult keeps.
		for (String className : classNames) {
			try {
				// Each class needs an accessible no-argument constructor. A class that fails to
				// load or construct, or whose instance is not an IEntityLifecycleFacade, makes the
				// cast throw ClassCastException. Either way control lands in the catch, and the
				// name is left out of both lists.
				Class<?> clazz = Class.forName(className);
				Object instance = clazz.newInstance();
				facades.add((IEntityLifecycleFacade) instance);
				existClassNames.add(className);
			} catch (Exception e) {
				// The failure is logged at info level and the loop goes on, so one bad name does
				// not keep the remaining names from being built.
				log.info("class error：" + className + e.getMessage());
			}
		}
		// Remember only the classes that could be loaded, so later instances skip the missing ones
		if (productProxyClassNames == null) {
			productProxyClassNames = new ArrayList<String>(existClassNames);
		}
		// Stored on the instance, so the null check at the top returns this list on every later
		// hook call.
		productProxyFacades = new ArrayList<IEntityLifecycleFacade>(facades);

		return productProxyFacades;
	}

	/**
	 * Reduces hook results: a non-null current replaces what came before, and a null one keeps it.
	 * Trace: facade A gives R1 and B gives null, so R1 is kept; A gives R1 and B gives R2, so R2
	 * wins; with no facades, or all null, the result is null.
	 */
	private FacadeResult handleResult(FacadeResult previous, FacadeResult current) {
		if (current == null) {
			return previous;
		} else {
			return current;
		}
	}

	/**
	 * Every hook below follows the same pattern: call each facade in order inside its own trace
	 * span, then merge its result with handleResult.
	 */
	@Override
	public FacadeResult beforeFireInitialize() {
		// Starting at null means a proxy whose facade list is empty returns null from this hook
		// without calling anything.
		FacadeResult result = null;
		for (IEntityLifecycleFacade facade : createProductProxyFacades()) {
			// The span name is the facade's runtime class plus the hook, e.g.
			// "kd.bos.ext.bd.bizuniquecode.BizUniqueCodeFacade.beforeFireInitialize".
			// Try-with-resources closes the span even when the hook throws.
			try(EntityTraceSpan trace = EntityTracer.create(SPAN_TYPE, facade.getClass().getName() + ".beforeFireInitialize", EntityTraceHint.getHintDisLinkAPM())) {
				// If a facade throws, the exception leaves this method once the span is closed.
				// The later facades are not called for this hook, and the results gathered so far
				// are dropped.
				FacadeResult r = facade.beforeFireInitialize();
				result = handleResult(result, r);
			}
		}
		return result;
	}

	/**
	 * The same params map is handed to each facade in turn, so entries one facade adds or changes
	 * are seen by the facades after it.
	 */
	@Override
	public FacadeResult afterInitialize(Map<String, Object> params) {
		FacadeResult result = null;
		for (IEntityLifecycleFacade facade : createProductProxyFacades()) {
			try(EntityTraceSpan trace = EntityTracer.create(SPAN_TYPE, facade.getClass().getName() + ".afterInitialize", EntityTraceHint.getHintDisLinkAPM())) {
				FacadeResult r = facade.afterInitialize(params);
				result = handleResult(result, r);
			}
		}
		return result;
	}

	@Override
	public FacadeResult afterFireInitialize() {
		FacadeResult result = null;
		for (IEntityLifecycleFacade facade : createProductProxyFacades()) {
			try(EntityTraceSpan trace = EntityTracer.create(SPAN_TYPE, facade.getClass().getName() + ".afterFireInitialize", EntityTraceHint.getHintDisLinkAPM())) {
				FacadeResult r = facade.afterFireInitialize();
				result = handleResult(result, r);
			}
		}
		return result;
	}

	/**
	 * A non-null result from an earlier facade is discarded when a later facade also returns one;
	 * results are never combined.
	 */
	@Override
	public FacadeResult addDefaultValidator(Map<String, Object> params) {
		FacadeResult result = null;
		for (IEntityLifecycleFacade facade : createProductProxyFacades()) {
			try(EntityTraceSpan trace = EntityTracer.create(SPAN_TYPE, facade.getClass().getName() + ".addDefaultValidator", EntityTraceHint.getHintDisLinkAPM())) {
				FacadeResult r = facade.addDefaultValidator(params);
				result = handleResult(result, r);
			}
		}
		return result;
	}

	@Override
	public FacadeResult afterPreparePropertysFirst(Map<String, Object> params) {
		FacadeResult result = null;
		for (IEntityLifecycleFacade facade : createProductProxyFacades()) {
			try(EntityTraceSpan trace = EntityTracer.create(SPAN_TYPE, facade.getClass().getName() + ".afterPreparePropertysFirst", EntityTraceHint.getHintDisLinkAPM())) {
				FacadeResult r = facade.afterPreparePropertysFirst(params);
				result = handleResult(result, r);
			}
		}
		return result;
	}

	@Override
	public FacadeResult afterPreparePropertys(Map<String, Object> params) {
		FacadeResult result = null;
		for (IEntityLifecycleFacade facade : createProductProxyFacades()) {
			try(EntityTraceSpan trace = EntityTracer.create(SPAN_TYPE, facade.getClass().getName() + ".afterPreparePropertys", EntityTraceHint.getHintDisLinkAPM())) {
				FacadeResult r = facade.afterPreparePropertys(params);
				result = handleResult(result, r);
			}
		}
		return result;
	}

	@Override
	public FacadeResult beforeDoExecute(Map<String, Object> params) {
		FacadeResult result = null;
		for (IEntityLifecycleFacade facade : createProductProxyFacades()) {
			try(EntityTraceSpan trace = EntityTracer.create(SPAN_TYPE, facade.getClass().getName() + ".beforeDoExecute", EntityTraceHint.getHintDisLinkAPM())) {
				FacadeResult r = facade.beforeDoExecute(params);
				result = handleResult(result, r);
			}
		}
		return result;
	}

	/**
	 * Every facade's doExecute runs, even after an earlier one has returned a result; no hook
	 * stops early on a non-null result.
	 */
	@Override
	public FacadeResult doExecute(Map<String, Object> params) {
		FacadeResult result = null;
		for (IEntityLifecycleFacade facade : createProductProxyFacades()) {
			try(EntityTraceSpan trace = EntityTracer.create(SPAN_TYPE, facade.getClass().getName() + ".doExecute", EntityTraceHint.getHintDisLinkAPM())) {
				FacadeResult r = facade.doExecute(params);
				result = handleResult(result, r);
			}
		}
		return result;
	}

	/**
	 * Each span covers one facade's call and the merge that follows it, not the loop as a whole,
	 * so per-facade timings stay separate.
	 */
	@Override
	public FacadeResult beforeCallOperationTransaction(Map<String, Object> params) {
		FacadeResult result = null;
		for (IEntityLifecycleFacade facade : createProductProxyFacades()) {
			try(EntityTraceSpan trace = EntityTracer.create(SPAN_TYPE, facade.getClass().getName() + ".beforeCallOperationTransaction", EntityTraceHint.getHintDisLinkAPM())) {
				FacadeResult r = facade.beforeCallOperationTransaction(params);
				result = handleResult(result, r);
			}
		}
		return result;
	}

	/**
	 * createProductProxyFacades is called again for each hook, but after the first build it
	 * returns the cached list, so every hook sees the same facades in the same order.
	 */
	@Override
	public FacadeResult afterUpdateBillStatus(Map<String, Object> params) {
		FacadeResult result = null;
		for (IEntityLifecycleFacade facade : createProductProxyFacades()) {
			try(EntityTraceSpan trace = EntityTracer.create(SPAN_TYPE, facade.getClass().getName() + ".afterUpdateBillStatus", EntityTraceHint.getHintDisLinkAPM())) {
				FacadeResult r = facade.afterUpdateBillStatus(params);
				result = handleResult(result, r);
			}
		}
		return result;
	}

	@Override
	public FacadeResult beforeExecuteOperate(Map<String, Object> params) {
		FacadeResult result = null;
		for (IEntityLifecycleFacade facade : createProductProxyFacades()) {
			try(EntityTraceSpan trace = EntityTracer.create(SPAN_TYPE, facade.getClass().getName() + ".beforeExecuteOperate", EntityTraceHint.getHintDisLinkAPM())) {
				FacadeResult r = facade.beforeExecuteOperate(params);
				result = handleResult(result, r);
			}
		}
		return result;
	}

	@Override
	public FacadeResult afterExecuteOperate(Map<String, Object> params) {
		FacadeResult result = null;
		for (IEntityLifecycleFacade facade : createProductProxyFacades()) {
			try(EntityTraceSpan trace = EntityTracer.create(SPAN_TYPE, facade.getClass().getName() + ".afterExecuteOperate", EntityTraceHint.getHintDisLinkAPM())) {
				FacadeResult r = facade.afterExecuteOperate(params);
				result = handleResult(result, r);
			}
		}
		return result;
	}

	@Override
	public FacadeResult afterCallOperationTransaction(Map<String, Object> params) {
		FacadeResult result = null;
		for (IEntityLifecycleFacade facade : createProductProxyFacades()) {
			try(EntityTraceSpan trace = EntityTracer.create(SPAN_TYPE, facade.getClass().getName() + ".afterCallOperationTransaction", EntityTraceHint.getHintDisLinkAPM())) {
				FacadeResult r = facade.afterCallOperationTransaction(params);
				result = handleResult(result, r);
			}
		}
		return result;
	}

	/**
	 * A facade that throws here keeps the facades after it from receiving afterCommit for this
	 * operation.
	 */
	@Override
	public FacadeResult afterCommit(Map<String, Object> params) {
		FacadeResult result = null;
		for (IEntityLifecycleFacade facade : createProductProxyFacades()) {
			try(EntityTraceSpan trace = EntityTracer.create(SPAN_TYPE, facade.getClass().getName() + ".afterCommit", EntityTraceHint.getHintDisLinkAPM())) {
				FacadeResult r = facade.afterCommit(params);
				result = handleResult(result, r);
			}
		}
		return result;
	}

	/**
	 * Like afterCommit, an exception from one facade stops the rest from being notified of the
	 * rollback.
	 */
	@Override
	public FacadeResult afterRollback(Map<String, Object> params) {
		FacadeResult result = null;
		for (IEntityLifecycleFacade facade : createProductProxyFacades()) {
			try(EntityTraceSpan trace = EntityTracer.create(SPAN_TYPE, facade.getClass().getName() + ".afterRollback", EntityTraceHint.getHintDisLinkAPM())) {
				FacadeResult r = facade.afterRollback(params);
				result = handleResult(result, r);
			}
		}
		return result;
	}

	/**
	 * No params are passed, so facades get nothing from the proxy for this hook and can use only
	 * their own state.
	 */
	@Override
	public FacadeResult afterRelease() {
		FacadeResult result = null;
		for (IEntityLifecycleFacade facade : createProductProxyFacades()) {
			try(EntityTraceSpan trace = EntityTracer.create(SPAN_TYPE, facade.getClass().getName() + ".afterRelease", EntityTraceHint.getHintDisLinkAPM())) {
				FacadeResult r = facade.afterRelease();
				result = handleResult(result, r);
			}
		}
		return result;
	}

	/**
	 * The params map is passed through unchanged; the proxy neither reads nor copies it.
	 */
	@Override
	public FacadeResult callOperation(Map<String, Object> params) {
		FacadeResult result = null;
		for (IEntityLifecycleFacade facade : createProductProxyFacades()) {
			try(EntityTraceSpan trace = EntityTracer.create(SPAN_TYPE, facade.getClass().getName() + ".callOperation", EntityTraceHint.getHintDisLinkAPM())) {
				FacadeResult r = facade.callOperation(params);
				result = handleResult(result, r);
			}
		}
		return result;
	}

	@Override
	public FacadeResult callOperationTransaction(Map<String, Object> params) {
		FacadeResult result = null;
		for (IEntityLifecycleFacade facade : createProductProxyFacades()) {
			try(EntityTraceSpan trace = EntityTracer.create(SPAN_TYPE, facade.getClass().getName() + ".callOperationTransaction", EntityTraceHint.getHintDisLinkAPM())) {
				FacadeResult r = facade.callOperationTransaction(params);
				result = handleResult(result, r);
			}
		}
		return result;
	}

	/**
	 * When two facades both supply a result, the caller sees only the one later in list order.
	 */
	@Override
	public FacadeResult getPermValidateContext(Map<String, Object> params) {
		FacadeResult result = null;
		for (IEntityLifecycleFacade facade : createProductProxyFacades()) {
			try(EntityTraceSpan trace = EntityTracer.create(SPAN_TYPE, facade.getClass().getName() + ".getPermValidateContext", EntityTraceHint.getHintDisLinkAPM())) {
				FacadeResult r = facade.getPermValidateContext(params);
				result = handleResult(result, r);
			}
		}
		return result;
	}

	/**
	 * The no-argument hooks from here on differ from each other only in the method they call and
	 * in the span-name suffix.
	 */
	@Override
	public FacadeResult beforeFireBeforeDoOperation() {
		FacadeResult result = null;
		for (IEntityLifecycleFacade facade : createProductProxyFacades()) {
			try(EntityTraceSpan trace = EntityTracer.create(SPAN_TYPE, facade.getClass().getName() + ".beforeFireBeforeDoOperation", EntityTraceHint.getHintDisLinkAPM())) {
				FacadeResult r = facade.beforeFireBeforeDoOperation();
				result = handleResult(result, r);
			}
		}
		return result;
	}

	@Override
	public FacadeResult afterFireBeforeDoOperation() {
		FacadeResult result = null;
		for (IEntityLifecycleFacade facade : createProductProxyFacades()) {
			try(EntityTraceSpan trace = EntityTracer.create(SPAN_TYPE, facade.getClass().getName() + ".afterFireBeforeDoOperation", EntityTraceHint.getHintDisLinkAPM())) {
				FacadeResult r = facade.afterFireBeforeDoOperation();
				result = handleResult(result, r);
			}
		}
		return result;
	}

	/**
	 * As in every hook, the proxy's own result is null when the facade list is empty.
	 */
	@Override
	public FacadeResult beforeFireBeforeExecuteOperationTransaction() {
		FacadeResult result = null;
		for (IEntityLifecycleFacade facade : createProductProxyFacades()) {
			try(EntityTraceSpan trace = EntityTracer.create(SPAN_TYPE, facade.getClass().getName() + ".beforeFireBeforeExecuteOperationTransaction", EntityTraceHint.getHintDisLinkAPM())) {
				FacadeResult r = facade.beforeFireBeforeExecuteOperationTransaction();
				result = handleResult(result, r);
			}
		}
		return result;
	}

	@Override
	public FacadeResult afterFireBeforeExecuteOperationTransaction() {
		FacadeResult result = null;
		for (IEntityLifecycleFacade facade : createProductProxyFacades()) {
			try(EntityTraceSpan trace = EntityTracer.create(SPAN_TYPE, facade.getClass().getName() + ".afterFireBeforeExecuteOperationTransaction", EntityTraceHint.getHintDisLinkAPM())) {
				FacadeResult r = facade.afterFireBeforeExecuteOperationTransaction();
				result = handleResult(result, r);
			}
		}
		return result;
	}

	/**
	 * Span names use the facade's runtime class, so each facade's beginning-of-transaction work
	 * appears as its own trace entry.
	 */
	@Override
	public FacadeResult beforeFireBeginOperationTransaction() {
		FacadeResult result = null;
		for (IEntityLifecycleFacade facade : createProductProxyFacades()) {
			try(EntityTraceSpan trace = EntityTracer.create(SPAN_TYPE, facade.getClass().getName() + ".beforeFireBeginOperationTransaction", EntityTraceHint.getHintDisLinkAPM())) {
				FacadeResult r = facade.beforeFireBeginOperationTransaction();
				result = handleResult(result, r);
			}
		}
		return result;
	}

	@Override
	public FacadeResult afterFireBeginOperationTransaction() {
		FacadeResult result = null;
		for (IEntityLifecycleFacade facade : createProductProxyFacades()) {
			try(EntityTraceSpan trace = EntityTracer.create(SPAN_TYPE, facade.getClass().getName() + ".afterFireBeginOperationTransaction", EntityTraceHint.getHintDisLinkAPM())) {
				FacadeResult r = facade.afterFireBeginOperationTransaction();
				result = handleResult(result, r);
			}
		}
		return result;
	}

	/**
	 * Results from facades that return null are skipped by handleResult, so a facade with nothing
	 * to report leaves the earlier result in place.
	 */
	@Override
	public FacadeResult beforeFireEndOperationTransaction() {
		FacadeResult result = null;
		for (IEntityLifecycleFacade facade : createProductProxyFacades()) {
			try(EntityTraceSpan trace = EntityTracer.create(SPAN_TYPE, facade.getClass().getName() + ".beforeFireEndOperationTransaction", EntityTraceHint.getHintDisLinkAPM())) {
				FacadeResult r = facade.beforeFireEndOperationTransaction();

				result = handleResult(result, r);
			}
		}
		return result;
	}

	@Override
	public FacadeResult afterFireEndOperationTransaction() {
		FacadeResult result = null;
		for (IEntityLifecycleFacade facade : createProductProxyFacades()) {
			try(EntityTraceSpan trace = EntityTracer.create(SPAN_TYPE, facade.getClass().getName() + ".afterFireEndOperationTransaction", EntityTraceHint.getHintDisLinkAPM())) {
				FacadeResult r = facade.afterFireEndOperationTransaction();
				result = handleResult(result, r);
			}
		}
		return result;
	}

	/**
	 * The loop order is the order of the class names that were loaded, which is also the order in
	 * which the facades run here.
	 */
	@Override
	public FacadeResult beforeFireAfterExecuteOperationTransaction() {
		FacadeResult result = null;
		for (IEntityLifecycleFacade facade : createProductProxyFacades()) {
			try(EntityTraceSpan trace = EntityTracer.create(SPAN_TYPE, facade.getClass().getName() + ".beforeFireAfterExecuteOperationTransaction", EntityTraceHint.getHintDisLinkAPM())) {
				FacadeResult r = facade.beforeFireAfterExecuteOperationTransaction();
				result = handleResult(result, r);
			}
		}
		return result;
	}

	@Override
	public FacadeResult afterFireAfterExecuteOperationTransaction() {
		FacadeResult result = null;
		for (IEntityLifecycleFacade facade : createProductProxyFacades()) {
			try(EntityTraceSpan trace = EntityTracer.create(SPAN_TYPE, facade.getClass().getName() + ".afterFireAfterExecuteOperationTransaction", EntityTraceHint.getHintDisLinkAPM())) {
				FacadeResult r = facade.afterFireAfterExecuteOperationTransaction();
				result = handleResult(result, r);
			}
		}
		return result;
	}

	/**
	 * Same merge rule: the last non-null result in list order is returned to the caller.
	 */
	@Override
	public FacadeResult beforeFireReturnOperation() {
		FacadeResult result = null;
		for (IEntityLifecycleFacade facade : createProductProxyFacades()) {
			try(EntityTraceSpan trace = EntityTracer.create(SPAN_TYPE, facade.getClass().getName() + ".beforeFireReturnOperation", EntityTraceHint.getHintDisLinkAPM())) {
				FacadeResult r = facade.beforeFireReturnOperation();
				result = handleResult(result, r);
			}
		}
		return result;
	}

	/**
	 * The built-in list holds one name, and the static list is only ever filled from it, so at
	 * most one facade runs here. The returned value is therefore that facade's own result.
	 */
	@Override
	public FacadeResult afterFireReturnOperation() {
		FacadeResult result = null;
		for (IEntityLifecycleFacade facade : createProductProxyFacades()) {
			try(EntityTraceSpan trace = EntityTracer.create(SPAN_TYPE, facade.getClass().getName() + ".afterFireReturnOperation", EntityTraceHint.getHintDisLinkAPM())) {
				FacadeResult r = facade.afterFireReturnOperation();
				result = handleResult(result, r);
			}
		}
		return result;
	}

}
