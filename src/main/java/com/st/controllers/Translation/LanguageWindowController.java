package com.st.controllers.Translation;

import com.st.controllers.MainWindowController;
import com.st.utility.Utility;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

public class LanguageWindowController implements Initializable {

    @FXML
    private ComboBox<String> languageCbx;

    @FXML
    private Button okBtn;

    @FXML
    private Button cancelBtn;

    public static String currentLanguage = "English";
    public static int selectedIndex = 0;
    MainWindowController mainController = null;
    static Properties properties = new Properties();
    private static boolean propIsLoaded = false;


    /****************************************************************************/
    /*                               Override methods                            */
    /***************************************************************************/

    /**
     * Initializes the controller class and fills the list of supported languages.
     *
     * @param url            The location used to resolve relative paths for the root object, or null if unknown.
     * @param resourceBundle The resource bundle for localized resources, or null if not localized.
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        initSupportedLanguages();
    }

    public void setMainController(MainWindowController mainCtlr) {
        this.mainController = mainCtlr;
    }

    /**
     * Handle the event of cancel button
     * Close the Window Language
     */
    @FXML
    private void cancelLanguage() {
        Stage stage = (Stage) cancelBtn.getScene().getWindow();
        stage.close();
    }

    /**
     * Handle the event of Ok button
     * Read the choice by user and close Language Window.
     */
    @FXML
    private void validateLanguage() throws IOException {
        selectedIndex = languageCbx.getSelectionModel().getSelectedIndex();

        if (selectedIndex == 0) {
            currentLanguage = "English";
        } else if (selectedIndex == 1){
            currentLanguage = "Chinese";
        } else if (selectedIndex == 2) {
            currentLanguage = "Japanese";
        }
        Stage stage = (Stage) okBtn.getScene().getWindow();
        stage.close();

    }

    /**
     * Init all supported Language in STM32CubeProgrammer
     */
    private void initSupportedLanguages() {
        // Map languages to their respective icons
        Map<String, Image> itemIconMap = new LinkedHashMap<>();
        itemIconMap.put("English", loadImage("/images/English.png"));
        itemIconMap.put("\u6c49\u8bed", loadImage("/images/Chinese.png"));
        itemIconMap.put("\u65e5\u672c\u8a9e", loadImage("/images/Japanese.PNG"));
        // Add supported languages into ComboBox
        languageCbx.getItems().addAll(itemIconMap.keySet());

        // Configure the cell factory to display icons and text in the dropdown list
        languageCbx.setCellFactory(listView -> new ListCell<String>() {
            private final ImageView imageView = new ImageView();
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setGraphic(null);
                    setText(null);
                } else {
                    Image image = itemIconMap.get(item);
                    if (image != null) {
                        imageView.setImage(image);
                        imageView.setFitWidth(20); // Adjust icon size
                        imageView.setFitHeight(20);
                        setText(item);
                        setGraphic(imageView);
                    } else {
                        setGraphic(null);
                        setText(item);
                    }
                }
            }
        });

        // Configure the button cell to display icons and text for the selected item
        languageCbx.setButtonCell(new ListCell<String>() {
            private final ImageView imageView = new ImageView();
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setGraphic(null);
                    setText(null);
                } else {
                    Image image = itemIconMap.get(item);
                    if (image != null) {
                        imageView.setImage(image);
                        imageView.setFitWidth(24); // Adjust icon size
                        imageView.setFitHeight(24);
                        setText(item);
                        setGraphic(imageView);
                    } else {
                        setGraphic(null);
                        setText(item);
                    }
                }
            }
        });

        // Select the initial language based on the current language
        if (!currentLanguage.isEmpty()) {
            List<String> keysList = new ArrayList<>(itemIconMap.keySet());
            languageCbx.getSelectionModel().select(keysList.indexOf(Map.of("Chinese", "\u6c49\u8bed", "Japanese", "\u65e5\u672c\u8a9e").getOrDefault(currentLanguage, currentLanguage)));
        }

    }

    /**
     * Helper method to load an image from the resources
     */
    private Image loadImage(String path) {
        try (InputStream inputStream = getClass().getResourceAsStream(path)) {
            if (inputStream == null) {
                System.err.println("Image not found: " + path);
                return null;
            }
            return new Image(inputStream);
        } catch (IOException e) {
            System.err.println("Unable to load image: " + path);
            return null;
        }
    }

    /**
     * Get the System Language
     * @return the System Language
     */
    public static String getSystemLanguage() {
        Locale defaultLocale = Locale.getDefault();
        String language = defaultLocale.getLanguage();
        if (language.compareToIgnoreCase("zh") == 0) {
            currentLanguage = "Chinese";
        } else if (language.compareToIgnoreCase("ja") == 0) {
            currentLanguage = "Japanese";
        } else {
            currentLanguage = "English";
        }
        return currentLanguage;
    }

    /****************************************************************************/
    /*                               Public methods                            */
    /***************************************************************************/
    /**
     * Get the Current language by reading the config.properties file
     * @return The current language
     */
    public static String getCurrentLanguage() {
        if(!propIsLoaded) {
            String configFilePath = Utility.getConfigFilePath();
            try (FileInputStream input = new FileInputStream(configFilePath)) {
                properties.load(input);
                propIsLoaded = true;
                properties.putIfAbsent("currentLanguage", getSystemLanguage());
                currentLanguage = properties.getProperty("currentLanguage");
            } catch (IOException e) {
                System.err.println("Unable to load the config.properties file");
                currentLanguage = getSystemLanguage();
                propIsLoaded  = false;
                return currentLanguage;
            }
        }
        String currentLang = properties.getProperty("currentLanguage");
        if(currentLang == null) {
            return getSystemLanguage();
        }
        return properties.getProperty("currentLanguage", currentLanguage);
    }
}
