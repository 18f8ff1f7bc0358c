/*
 * Creates a component instance by building a fresh registrar, taking one entry from its
 * getComponents list by a fixed position, and running that entry's factory against the given
 * container. The id selects registrar and position: 0 is transport entry 2, 1 to 4 are executors
 * entries 0 to 3, and 5 is installations entry 0. Any other id uses the default user-agent
 * publisher component.
 */
package app.firebase.registry;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.concurrent.ExecutorsRegistrar;
import com.google.firebase.datatransport.TransportRegistrar;
import com.google.firebase.installations.FirebaseInstallationsRegistrar;
import com.google.firebase.platforminfo.DefaultUserAgentPublisher;

public final class RegistrarComponentFactory implements ComponentFactory {
    public final int id;
    public RegistrarComponentFactory(int id) {
        this.id = id;
    }

    @Override
    public final Object create(ComponentContainer componentContainer) {
        switch (this.id) {
            case 0 -> {
                // Each call builds a new registrar and its whole component list just to pick one
                // entry. The index must match the order that registrar returns, or another
                // component's factory runs, or IndexOutOfBoundsException is thrown if the list is
                // shorter.
                return new TransportRegistrar().getComponents().get(2).getFactory().create(componentContainer);
            }
            case 1 -> {
                return new ExecutorsRegistrar().getComponents().get(0).getFactory().create(componentContainer);
            }
            case 2 -> {
                return new ExecutorsRegistrar().getComponents().get(1).getFactory().create(componentContainer);
            }
            case 3 -> {
                return new ExecutorsRegistrar().getComponents().get(2).getFactory().create(componentContainer);
            }
            case 4 -> {
                return new ExecutorsRegistrar().getComponents().get(3).getFactory().create(componentContainer);
            }
            case 5 -> {
                return new FirebaseInstallationsRegistrar().getComponents().get(0).getFactory().create(componentContainer);
            }
            default -> {
                return DefaultUserAgentPublisher.component().getFactory().create(componentContainer);
            }
        }
    }
}
