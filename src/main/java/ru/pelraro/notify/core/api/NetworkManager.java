package ru.pelraro.notify.core.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

import lanrabex.di.Initializable;

import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.ConnectionBuilder;

/**
 * Внутренний интерфейс для взаимодействия с доступностью сети и используемыми для подключения настройками
 */
public interface NetworkManager extends Initializable {
    /**
     * Проверить наличие соединения
     *
     * @return TRUE, если устройство подключено к сети Интернет, иначе FALSE
     */
    boolean hasNetwork();

    /**
     * Проверить наличие используемого для подключения прокси
     *
     * @return TRUE, если устройство осуществляет сетевые подключения через прокси, иначе FALSE
     */
    boolean hasProxy();

    /**
     * Получить билдер подключения, используемый для осуществления сетевых запросов
     *
     * @param urlString URL, на который будет осуществлено подключение
     * @return билдер подключения
     */
    @NonNull
    ConnectionBuilder getConnectionBuilder(@NonNull String urlString) throws IOException, ClientException;

    /**
     * Получить имя текущей сети
     *
     * @return имя сети
     */
    @Nullable
    String getNetworkName();

    /**
     * Запланировать процессинг изменения состояния сети
     */
    void scheduleNetworkStateChange();

    /**
     * Обработать изменение сетевой политики
     */
    void onNetworkPolicyChanged();

    /**
     * Redeclared from Initializable with the same signature, so it adds no contract of its own.
     * Callers may invoke it through either type, and implementations must honour both.
     */
    @Override
    void initialize();
}
