package app.firebase.registry;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.concurrent.ExecutorsRegistrar;
import com.google.firebase.datatransport.TransportRegistrar;
import com.google.firebase.installations.FirebaseInstallationsRegistrar;
import com.google.firebase.platforminfo.DefaultUserAgentPublisher;

/**
 * One factory class serves several registrars. The id fixed at construction picks which component
 * create() builds, so renumbering a case changes the result for every factory built with that id.
 */
public final class RegistrarComponentFactory implements ComponentFactory {
    public final int id;
    public RegistrarComponentFactory(int n) {
        this.id = n;
    }

    @Override
    public final Object create(ComponentContainer componentContainer) {
        switch (this.id) {
            case 0 -> {
                return TransportRegistrar.a(componentContainer);
            }
            case 1 -> {
                return ExecutorsRegistrar.g(componentContainer);
            }
            case 2 -> {
                return ExecutorsRegistrar.e(componentContainer);
            }
            case 3 -> {
                return ExecutorsRegistrar.a(componentContainer);
            }
            case 4 -> {
                return ExecutorsRegistrar.d(componentContainer);
            }
            case 5 -> {
                return FirebaseInstallationsRegistrar.a(componentContainer);
            }
            // Any id outside 0 to 5 builds the user-agent component. A mistyped id therefore
            // yields a wrong component rather than an error.
            default -> {
                return DefaultUserAgentPublisher.a(componentContainer);
            }
        }
    }
}
