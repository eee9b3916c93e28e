package di;

import android.content.Context;

import java.util.List;

/**
 * One module of DependencyContainer: the object it creates, and the module classes it needs first.
 */
public interface DependencyModule {
    Object create(Context context);

    List dependencies();
}
