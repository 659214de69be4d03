// Stands in for the cloud client library's news service (cloud client core).
package com.bosch.myspin.keyboardlib;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fetches the news of the configured region from the cloud (extension "news") and keeps them in
 * the storage folder: an index of the messages, and per message a folder with its content
 * (index.html) and icon. One update runs at a time, on a background thread.
 */
public class NewsService extends AbstractService {

    private static final Logger2 logger = LoggerProvider.getLogger("NewsService");
    private final NewsServiceConfig config;
    private final File storage;
    private final File index;
    private final Gson gson = new Gson();
    private final AtomicBoolean running = new AtomicBoolean();
    private ExecutorService executor;

    public NewsService(NewsServiceConfig config) {
        this.config = config;
        storage = new File(config.getStoragePath());
        index = new File(storage, "news.json");
    }

    @Override
    public void activate(ServiceConfig serviceConfig) {
        super.activate(serviceConfig);
        clientInfo.setRegionCode(config.getRegionId());
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void deactivate() {
        executor.shutdownNow();
        super.deactivate();
    }

    /**
     * Fetches the news in the background and reports CHANGES, NO_CHANGES or the error.
     */
    public void loadUpdate(UpdateCallback callback, UpdateRequest request) {
        checkActive();
        if (request == null) {
            callback.onUpdate(UpdateStatus.WRONG_PARAMETERS);
            return;
        }
        if (!running.compareAndSet(false, true)) {
            callback.onUpdate(UpdateStatus.ALREADY_RUNNING);
            return;
        }
        executor.execute(() -> {
            UpdateStatus status;
            try {
                status = update(request);
            } finally {
                running.set(false);
            }
            callback.onUpdate(status);
        });
    }

    /** @return the stored news messages; empty before the first update */
    public List<NewsMessage> getNewsMessages() {
        checkActive();
        if (!index.isFile()) {
            return new ArrayList<>();
        }
        try {
            String json = new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8);
            return new ArrayList<>(Arrays.asList(gson.fromJson(json, NewsMessage[].class)));
        } catch (IOException | JsonParseException e) {
            logger.warn("Stored news can't be read.", e);
            return new ArrayList<>();
        }
    }

    private UpdateStatus update(UpdateRequest request) {
        if (!client.isOnline()) {
            return UpdateStatus.CLIENT_CONNECTION_ERROR;
        }
        JsonObject body = new JsonObject();
        body.add("clientInfo", gson.toJsonTree(clientInfo));
        body.addProperty("language", getLanguage().getIsoCode());
        body.add("vehicleData", gson.toJsonTree(request.getVehicleData()));
        try {
            ByteBuffer reply = client.send(new ServiceRequest(gson.toJson(body).getBytes(StandardCharsets.UTF_8), "news"));
            JsonArray received = new JsonParser().parse(new String(reply.array(), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("messages");
            if (!storage.isDirectory() && !storage.mkdirs()) {
                throw new IOException("Couldn't create " + storage);
            }
            List<NewsMessage> messages = new ArrayList<>();
            Set<String> folders = new HashSet<>();
            for (JsonElement element : received) {
                NewsMessage message = gson.fromJson(element, NewsMessage.class);
                File folder = new File(storage, String.valueOf(message.getMessageId()));
                folders.add(folder.getName());
                File icon = message.getIcon() != null ? new File(folder, "icon") : null;
                message.setPaths(folder.getAbsolutePath(), icon != null ? icon.getAbsolutePath() : null);
                storeMessage(folder, element.getAsJsonObject().get("content"), message.getIcon(), icon);
                messages.add(message);
            }
            String newIndex = gson.toJson(messages);
            if (index.isFile() && newIndex.equals(new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8))) {
                return UpdateStatus.NO_CHANGES;
            }
            write(index, newIndex.getBytes(StandardCharsets.UTF_8));
            for (File folder : storage.listFiles(File::isDirectory)) {
                if (!folders.contains(folder.getName())) {
                    deleteFolder(folder);
                }
            }
            return UpdateStatus.CHANGES;
        } catch (ClientConnectionException e) {
            logger.debug("News update failed: " + e.getMessage(), e);
            client.resetConnection();
            return UpdateStatus.CLIENT_CONNECTION_ERROR;
        } catch (ServiceException | ThriftException | RuntimeException e) {
            logger.debug("News update failed: " + e.getMessage(), e);
            return UpdateStatus.SERVER_ERROR;
        } catch (IOException e) {
            logger.debug("News could not be stored: " + e.getMessage(), e);
            return UpdateStatus.IO_ERROR;
        }
    }

    private void storeMessage(File folder, JsonElement content, String iconName, File icon)
            throws IOException, ClientConnectionException, ServiceException, ThriftException {
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Couldn't create " + folder);
        }
        write(new File(folder, "index.html"),
                (content != null && !content.isJsonNull() ? content.getAsString() : "").getBytes(StandardCharsets.UTF_8));
        if (icon != null && !icon.isFile()) {
            ServiceRequest iconRequest = new ServiceRequest(new IconRequest("news", iconName, clientInfo).toBytes(), "fileservice");
            write(icon, client.send(iconRequest).array());
        }
    }

    private static void write(File file, byte[] data) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    private static void deleteFolder(File folder) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        folder.delete();
    }
}
