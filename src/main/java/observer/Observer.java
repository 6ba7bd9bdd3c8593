package observer;

public interface Observer {
}
