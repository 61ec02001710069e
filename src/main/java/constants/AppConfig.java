/*
 * Holds the app's process-wide settings and runtime state as public static fields on an abstract
 * class that has only static members. Every reader and writer reaches the fields directly by class
 * name: there are no accessors and no synchronization. Each field starts at its initializer below
 * and changes only by direct assignment elsewhere, so any code path sees whatever value was last
 * written. Offer data is kept in several raw, unparameterized lists. Many values that are numeric
 * or boolean in meaning, such as ports, intervals and counters, are stored as Strings that
 * consumers must parse.
 */
package constants;

import java.util.ArrayList;
import java.util.List;

public abstract class AppConfig {

    /**
     * Starts as a single space, not an empty string, so isEmpty() returns false before anything
     * else is assigned.
     */
    public static String communicationError = " ";
    public static boolean servicioCorriendo = false ;
    public static boolean gps_network = false ;
    /**
     * distanciamin and distanciamax both evaluate to 10000 (10 × 1000), so the two fields are
     * equal until one of them is reassigned.
     */
    public static int distanciamin =  10 * 1000;
    public static int distanciamax = 10 * 1000;
    /**
     * The multiplications are done once, at class initialization: this field is 120000, and
     * intervalo and esperagps are 20000.
     */
    public static int timepoespera =  120 * 1000;
    public static int timpogps = 300 ;
    public static int intervalo = 20 * 1000;
    public static int esperagps = 20 * 1000;
    /**
     * Has no initializer, so it holds 0.0 until some code assigns it.
     */
    public static double RADIO ;

    public static String inboxTitle = "Buz\u00f3n de mensajes central RUTA VERDE";

    /**
     * Raw List, so an object of any type can be added, and readers must cast each element they
     * take out. The single instance is shared by every user of the class.
     */
    public static List pendingRequests = new ArrayList();
    public static String lastMessage = "";
    public static boolean connected = false ;
    /**
     * Has no initializer and stays null until assigned, so calling a method on it first throws
     * NullPointerException. The same holds for the other String fields below that have no
     * initializer.
     */
    public static String googleToken ;
    public static boolean locationSent = false;
    public static String busyStatus = "OCUPADO";
    public static boolean alarmActive = false;
    /**
     * savedStatusCode starts at 3, the same starting value as statusCode further down.
     */
    public static int savedStatusCode = 3;
    public static boolean statusBlocked = false ;
    public static int lastEventCode = -1 ;
    public static boolean welcomePending = false ;
    public static boolean serviceCancelled = false ;
    public static boolean sessionClosed = false ;
    public static boolean notifyOnTrip = false ;
    public static long lastPingTime = 0;
    public static long lastSyncTime = 0;
    public static boolean serviceRunning = false ;
    public static boolean workInBackground = false ;
    public static String domain = "";
    public static String protocol = "";
    public static String selectedCity = "";
    public static String developerDomain = "";
    /**
     * connectTimeout and readTimeout are both 52000.
     */
    public static int connectTimeout = 52000 ;
    public static int readTimeout = 52000 ;
    /**
     * pingInterval and locationInterval both evaluate to 30000 (30 × 1000).
     */
    public static int pingInterval = 30 * 1000;
    public static int locationInterval = 30 * 1000;
    public static int minGpsAccuracy = 120 ;
    public static boolean debugMode = false ;
    public static String sectorsGeoJson = "";


    public static int bufferSize = 2000 ;
    /**
     * The offer lists below are raw Lists like pendingRequests. ServiceItem's Object setters cast
     * what they receive, so any element passed to setDistance must be a Double and any element
     * passed to the String setters must be a String; otherwise a ClassCastException is thrown.
     */
    public static List offerPlaces = new ArrayList();
    public static List completedTrips = new ArrayList();
    public static List offerIds = new ArrayList();
    public static List offerTypes = new ArrayList();
    public static List offerTips = new ArrayList();
    public static List offerLongitudes = new ArrayList();
    public static List offerLatitudes = new ArrayList();
    public static List offerDistances = new ArrayList();
    public static int offerCount = 100 ;
    /**
     * Initialized to negative zero. In Java, originLongitude == 0 is true, but
     * Double.valueOf(-0.0).equals(0.0) is false, and the value prints as "-0.0".
     */
    public static double originLongitude = -0.0 ;
    public static double originLatitude = 0 ;
    public static double altitude = 4000 ;
    public static double speedKmh = 200 ;
    public static double accuracy = 3000 ;
    /**
     * -1 until the first satellite report.
     */
    public static int satellitesInUse = -1 ;
    /**
     * Starts at the same -1 value as satellitesInUse.
     */
    public static int satellitesInView = -1 ;

    public static int pendingCount = 0 ;
    /**
     * Starts true, unlike most of the boolean flags in this class.
     */
    public static boolean waitingForGps = true ;

    public static String estadoCarrera ;
    public static String nombrePasajero ;
    /**
     * A String, so arithmetic on it needs parsing first: "0" parses to 0.
     */
    public static String cargoExtra = "0" ;


    /**
     * horasPenalizadas, limiteAlcoholico and cantidadPasajeros are boxed Integers. They start
     * non-null, but if null is assigned, any arithmetic or comparison that unboxes them throws
     * NullPointerException.
     */
    public static Integer horasPenalizadas = 0 ;


    public static Integer limiteAlcoholico = 50000 ;

    public static String chargePrice = "0" ;


    public static Integer cantidadPasajeros = 4 ;

    public static String tripState = "" ;


    public static boolean vibration = false ;


    public static String paymentToken = "";
    /**
     * Kept as the String "-1", so checks against it need equals rather than ==.
     */
    public static String lastPaymentId = "-1";
    public static String lastRideId;
    public static String accessToken = "tokenmioH";
    public static String driverCity = "";
    public static String application = "";
    public static String rideNotes = "";
    public static String routeSummary = "";
    public static String routeDistance = "";
    public static String routeDuration = "";
    public static String rideCategory;
    public static String lastRideStatusId = "-1";
    public static String driverComment;
    public static String routeColor;
    public static String passengerNotes;
    public static String promoCode;
    public static String lastMessageText;
    public static String verdict;
    /**
     * secondaryTimeout is copied from timeout only once, when the class is initialized.
     * Reassigning timeout later leaves secondaryTimeout at 60000.
     */
    public static Integer timeout = 60000 ;
    // Shares the same Integer instance as timeout
    public static Integer secondaryTimeout = timeout ;


    public static String etaText;
    public static String paymentMethod;
    public static String driverName;
    public static String driverPhone;
    public static String vehicleColor;
    public static String verdictDetail;
    public static String serviceTip;
    public static String destinationAddress;
    public static String fcmToken;
    public static String fcmTopic;

    public static String servicePlace;
    public static String userPhone;
    public static String userEmail;


    public static int statusCode = 3;
    public static String smsText ;
    public static String driverId ;


    public static String lastSmsText = "" ;
    public static String lastEmailText = "" ;
    public static String supportPhone = "" ;
    public static String supportEmail = "" ;
    public static String termsUrl = "" ;
    /**
     * minRating and maxRating both start at 3.3.
     */
    public static double minRating = 3.3 ;
    public static String lastRatingComment = "" ;
    public static String cancelledServiceId ;
    public static String serviceId ;
    public static String fareEstimate ;
    public static String locationProvider ;
    /**
     * paymentToken1 and lastPaymentId1 are separate fields from paymentToken and lastPaymentId, so
     * writing to one pair leaves the other pair unchanged.
     */
    public static String paymentToken1 = "" ;


    public static String lastPaymentId1 = "-1" ;
    public static String cardLastDigits = "" ;
    public static String cardHolder = "" ;
    public static String cardExpiry = "" ;
    public static double maxRating = 3.3 ;
    public static String bonusCode = "" ;
    public static String bonusText = "" ;
    /**
     * This balance and the trip and earnings totals below are Strings starting at "0". Callers
     * must parse them, for example with Integer.parseInt, before doing any arithmetic.
     */
    public static String pointsBalance = "0" ;
    public static String promoText = "Del 1 al 3 de cada mes" ;
    public static String weeklyTrips = "0" ;
    public static String monthlyTrips = "0" ;
    public static String yearlyTrips = "0" ;
    public static String weeklyEarnings = "0" ;
    public static String monthlyEarnings = "0" ;
    public static String yearlyEarnings = "0" ;
    public static String lifetimeTrips = "0" ;
    public static String lifetimeEarnings = "0" ;
    public static String lifetimePoints = "0" ;
    public static String profileImageUrl = "" ;
    public static String birthYear = "1984" ;
    public static String homeAddress = "" ;
    public static String workAddress = "" ;
    public static String emergencyContact = "" ;
    public static String emergencyPhone = "" ;

    // ---- Array de ciudades ----
    public static String[] cities = {
            "Ibagué",
            "Tunja",
            "Bogota",
            "Santa Marta",
            "Otra"
    };

    /**
     * cities is a public array, so any code can overwrite its elements. ccity is a separate String
     * and is not checked against that array here.
     */
    public static String ccity = "";

    public static String typeLog = "id" ;


    // ---- Configuración del tracker/servidor ----
    public static String host = "tracker.rutaverde.example" ;
    /**
     * Tracker settings are held as Strings. The port "5055" and freq "300" need Integer.parseInt,
     * and server_ssl "false" needs Boolean.parseBoolean or equals before it can be used as a flag.
     */
    public static String port_tracker = "5055" ;
    public static String server_ssl = "false" ;
    public static String freq = "300" ;
    public static String file = "0" ;
    public static String timeot = "0" ;
    public static String transmitir = "gps" ;

    /**
     * Boxed java.lang.Boolean flags, all initialized to true. Using one in an if statement unboxes
     * it, which throws NullPointerException if null has been assigned.
     */
    public static java.lang.Boolean notifyViajes = true;
    public static java.lang.Boolean notifyMensajes = true;
    public static java.lang.Boolean notifyPromociones = true;
    public static java.lang.Boolean soundPlay = true;
    public static java.lang.Boolean vibracionActiva = true;
    public static java.lang.Boolean darkModeActive = true;

    public static java.lang.Boolean biometricPrompt = true;
    public static java.lang.Boolean biometricEnabled = true;
    public static java.lang.Boolean mostrarMapa = true;
    public static java.lang.Boolean pagoEfectivo = true;
    public static java.lang.Boolean pagoTarjeta = true;
    public static java.lang.Boolean compartirDestino = true;
    public static java.lang.Boolean modoEmergencia = true;
    public static java.lang.Boolean esPrimeraVez = true;

    /**
     * Starts false, while the boxed flags just above start true.
     */
    public static java.lang.Boolean sesionActiva = false;
    public static java.lang.Boolean recordarDatos = true;
    public static java.lang.String ultimoLogin = "";
    public static java.lang.String ultimoLogout = "";

    public static java.lang.String oficinaAddress = "Cl. 1 #2-34, Ciudad Ejemplo";
    /**
     * oficinaLat and oficinaLng stay 0.0 until assigned. The same holds for officeLatitude and
     * officeLongitude, which are separate fields.
     */
    public static double oficinaLat = 0.0;
    public static double oficinaLng = 0.0;

    public static java.lang.String userYear = " ";
    public static java.lang.String userModel = " ";
    public static java.lang.String averageRide = "0.0";
    public static java.lang.String schooPrice = "0.0";
    public static java.lang.String transfeAsoc = " ";
    public static java.lang.String pagoEfectivoTxt = " ";
    public static java.lang.String pagoTarjetaTxt = " ";

    public static int unreadMessages = 0;
    public static java.lang.String appVersion = " ";
    public static java.lang.Boolean hasPendingPush = false;
    public static boolean regState = false;
    public static int initCount = 0;

    // ---- Sesión, filtros de servicio y datos del servidor ----
    public static String postResult = "" ;
    public static String serverMessage = "" ;
    public static String postEvent = "" ;
    public static String sectorName = "" ;
    public static String cityName = "" ;
    public static String versionCode = "" ;
    public static String dispatchStatus = "" ;
    public static String loginKey = "" ;
    public static String mapApiKey = "" ;
    public static String gpsProvider = "" ;
    public static String cancelMessage = "" ;
    public static String serviceType = "" ;
    public static String serverHost = "" ;
    public static String serverPort = "" ;
    public static String officeAddress = " " ;
    public static double officeLatitude = 0 ;
    public static double officeLongitude = 0 ;
    public static String vehicleYear = "" ;
    public static String averageRating = "" ;
    public static String totalRating = "" ;
    public static String paymentLabel = "" ;
    public static String cashLabel = "" ;
    public static String cardLabel = "" ;
    /**
     * Boxed Integer, compared with equals against the stored "sesion" number.
     */
    public static Integer sessionNumber = 0 ;
    public static int currentVersion = 0 ;
    /**
     * Plain int limits. retryDelay and appDistanceLimit both start at 500000, and requestTimeout
     * starts at 120000.
     */
    public static int maxCredit = 60000 ;
    public static int minDistance = 12000 ;
    public static int maxSpeed = 100 ;
    public static int maxDistance = 300000 ;
    public static int retryDelay = 500000 ;
    public static int appDistanceLimit = 500000 ;
    public static int requestTimeout = 120000 ;
    public static String trackerHost = "" ;
    public static String trackerMaxAge = "0" ;
    public static String trackerMinAccuracy = "0" ;
    /**
     * A separate field from freq, with a different starting value: "600" here against "300" there.
     */
    public static String trackerInterval = "600" ;
    public static String trackerPort = "" ;
    public static String locationSource = "" ;
    public static String trackerSecure = "" ;
    /**
     * Primitive booleans, so unlike the java.lang.Boolean flags above they can never be null. In
     * this block only notifyTripsFlag, notifyMessagesFlag and allowCardFlag start true; every
     * other flag starts false.
     */
    public static boolean notifyTripsFlag = true ;
    public static boolean notifyMessagesFlag = true ;
    public static boolean notifyPromosFlag = false ;
    public static boolean notifySoundFlag = false ;
    public static boolean notifyVibrateFlag = false ;
    public static boolean notifyLightFlag = false ;
    public static boolean autoLoginFlag = false ;
    public static boolean rememberMeFlag = false ;
    public static boolean showMapFlag = false ;
    public static boolean showPricesFlag = false ;
    public static boolean allowCashFlag = false ;
    public static boolean allowCardFlag = true ;
    public static boolean shareLocationFlag = false ;
    public static boolean offlineModeFlag = false ;
    public static boolean betaFeaturesFlag = false ;
    public static boolean termsAcceptedFlag = false ;
    public static boolean overlayAllowed = false ;
    public static boolean loggedInFlag = false ;
    public static boolean tripInProgress = false ;
    public static boolean gpsEnabled = false ;
    public static boolean mapReady = false ;

}
