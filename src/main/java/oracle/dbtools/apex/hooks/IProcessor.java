/*
 * A hook's per-file result; ModApex prints it in the reply.
 */
package oracle.dbtools.apex.hooks;

public interface IProcessor {

	enum STATUS { HANDLED, DECLINED }

}
