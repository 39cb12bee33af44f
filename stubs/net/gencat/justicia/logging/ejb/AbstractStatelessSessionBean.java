// Stand-in for the maker's EJB base class (outside code that can't be had): Spring's own
// AbstractStatelessSessionBean already does ejbCreate -> onEjbCreate and the bean factory lookup.
package net.gencat.justicia.logging.ejb;

public abstract class AbstractStatelessSessionBean extends org.springframework.ejb.support.AbstractStatelessSessionBean {

	private static final long serialVersionUID = 1L;
}
