/*
 * Builds a component instance for a container in one of two ways selected by id. With id 0, init
 * is a Component whose own factory runs while tag is pushed as a trace section. The section is
 * popped in finally, even if creation throws. Any other id treats init as a version extractor and
 * tag as the library name given to LibraryVersionComponent.fromContext, then runs that component's
 * factory.
 */
package app.firebase.components;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.platforminfo.LibraryVersionComponent;
import com.google.firebase.tracing.FirebaseTrace;

public final class ComponentInitFactory implements ComponentFactory {
    public final int id;
    public final String tag;
    /**
     * Must be a Component when id is 0 and a LibraryVersionComponent.VersionExtractor otherwise,
     * or the cast in create throws ClassCastException.
     */
    public final Object init;
    public ComponentInitFactory(Object init, String tag, int id) {
        this.id = id;
        this.tag = tag;
        this.init = init;
    }

    @Override
    public final Object create(ComponentContainer componentContainer) {
        switch (this.id) {
            case 0 -> {
                FirebaseTrace.pushTrace(this.tag);
                try {
                    return ((Component) this.init).getFactory().create(componentContainer);
                } finally {
                    FirebaseTrace.popTrace();
                }
            }
            // Leaves the switch so the version-component path below runs.
            default -> {
            }
        }
        return LibraryVersionComponent.fromContext(this.tag, (LibraryVersionComponent.VersionExtractor) this.init).getFactory().create(componentContainer);
    }
}
