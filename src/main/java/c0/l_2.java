package c0;

public interface l_2 {
    Object c(Object obj);
}
