package ru.pelraro.notify.core.api;

import androidx.annotation.WorkerThread;

/**
 * Интерцептор, устанавливаемый на событие синхронизации с сервером
 */
public interface NetworkSyncInterceptor {
    /**
     * Direction of the gated request. The same value is passed to onBeforeRequest and
     * onRequestCompleted for a given request session id.
     */
    enum DataRequestAction {
        UPLOAD,
        DOWNLOAD
    }

    /**
     * Разрешение на взаимодействие с сервером
     */
    enum DataExchangeResolution {
        /**
         * ENABLED lets the request proceed and DISABLED refuses it. This is the result returned
         * from onBeforeRequest.
         */
        ENABLED,
        DISABLED;
    }

    /**
     * Обработчик перед началом взаимодействия с сервером. Определяет, дать ли разрешение на выполнение запроса к серверу.
     *
     * @param requestSessionId идентификатор запроса
     * @param action           тип действия запроса: upload/download
     * @param callFlags        дополнительные флаги
     * @return флаг разрешения выполнения сетевого запроса
     */
    @WorkerThread
    DataExchangeResolution onBeforeRequest(int requestSessionId, DataRequestAction action, int callFlags);

    /**
     * Обработчик окончания взаимодействия с сервером.
     *
     * @param requestSessionId идентификатор запроса
     * @param action           тип действия запроса: upload/download
     * @param callFlags        дополнительные флаги
     */
    @WorkerThread
    void onRequestCompleted(int requestSessionId, DataRequestAction action, int callFlags);
}
