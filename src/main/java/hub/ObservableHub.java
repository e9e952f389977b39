/*
 * A lazily created, process-wide registry that holds one Observable per concrete class. Each
 * instance is built by reflection through its no-argument constructor on first request, and later
 * requests return that same instance. clear() detaches every observer and forgets the instances,
 * so the next request builds fresh ones. Every method synchronizes, either on the class or on the
 * single hub.
 */
package hub;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

/** 按类型保存各个 Observable 的唯一实例，首次取用时创建 */
public class ObservableHub {
    private static ObservableHub instance;
    private final Map<Class<?>, Observable> observables = new HashMap<>();

    public static synchronized ObservableHub getInstance() {
        if (instance == null) {
            instance = new ObservableHub();
        }
        return instance;
    }

    public synchronized Observable getObservable(Class<? extends Observable> type) {
        Observable observable = observables.get(type);
        if (observable == null) {
            try {
                observable = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                // An abstract class, or one without an accessible no-argument constructor, ends
                // here as IllegalArgumentException carrying the reflective cause.
                throw new IllegalArgumentException("cannot create " + type.getName(), e);
            }
            observables.put(type, observable);
        }
        return observable;
    }

    /** 移除所有观察者并丢弃实例 */
    public synchronized void clear() {
        for (Observable observable : observables.values()) {
            observable.deleteObservers();
        }
        observables.clear();
    }
}
