/*
 * Interface with no methods; BasicModule stores one for subclasses.
 */
package dravavex.voip.basic;

public interface ModuleEventListener {

}
