package hydraulic.kotlin.utils

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/** Subclassed anonymously, `object : TypeHolder<List<Foo>>() {}`, to capture the full generic [type]. */
abstract class TypeHolder<T> {
    val type: Type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
}
