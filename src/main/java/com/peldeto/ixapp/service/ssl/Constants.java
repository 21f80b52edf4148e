package com.peldeto.ixapp.service.ssl;

import java.nio.charset.Charset;

/**
 * Private key (PKCS#8 PEM) and self-signed X.509 certificate (PEM) used for the door release TLS
 * connections on port 8620. Settings writes them to the key and certificate files handed to
 * SslController.initIxSsl(). The pair was made for this app only (RSA 2048, CN=ixapp).
 */
public class Constants {

    private static final String PKEY =
            "-----BEGIN PRIVATE KEY-----\n" +
            "MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQDSCrcoNqcorYEj\n" +
            "nWTejAUxZx9LMWy/+H1KhC3THM/xDJUnNwDhmucNHNFuIpqsMSTP5PLLJxFSp+t2\n" +
            "BvFXvS3Zm+dRabpxA9bxGP2S5NVP2zima1GnopbFAYOHximFhyd4LY+GLLOs0B3D\n" +
            "A9S33FZGTaL8py6rae9FYfrOchO8/WEECnkfL1J6zxkzYg5sLOcnKNeQIUfFJ9zD\n" +
            "4O3gnjcGUVQiurTaV+N7O3R5hERYZycc0DGMBSoB7ar2cMfxgm/b2NF/GE/CWqBz\n" +
            "NNrSb9gmqg/vk3BYQaAeazWmC8lyhK9N1dliUQfYx8mEj4s42hgbNiX7yDUEob6t\n" +
            "aD073J8tAgMBAAECggEADG0S3IpYhaO3c0kb+b3fOXF9h0rIwWtXf4w7U8qCviLS\n" +
            "7iDRvgcWf+RCZZl0J2y5iKJlqhbJGRKTGlvwdOgzFAp7pbQzZ1KP/u/ODJ3aGsvV\n" +
            "hE7uuT6kBx/+9+OFev9TGp0uE6+FqlseRPZvOWNhJ+6Zjl3ro7t0Ktl654drMIUn\n" +
            "g1kEC2Fx+9ylYA34u8iR1a72pCxZFdEK26GWwtMoPWdmftIr3TR0z/Y8m1ROAnGm\n" +
            "qdH3+grqhRIw6d5i0AhO+OpupGcB9sCxwDguTqmPvJZ3IkoGaG7KOeNwphs7T8sA\n" +
            "xrzeYHiiDCEUXc/nVRsB4AZogsBVv3mJqg/h0iFtsQKBgQDpIfB1gGBrsCnsh9i5\n" +
            "htBbblhti4A+jIfFxMM4/steb+LoXwhNTq4iGSZ2VXlh28BDeNzZXhXNrbit2hrg\n" +
            "ml0Bg543sV8ADL6oZVEcfh+HjriKj9UuwphiCVNPibrkK2E7vLwagd/lQwcKAqhl\n" +
            "iP5uHwAJ4R/Vriu4wKz2zMVAdQKBgQDmpPVJtFhKueBrKbbcUt7J1lHcnzjtK6zu\n" +
            "gpo94lMAV9xlhW7QIWR9xroRdeO64D5yz+qN3sDDWAXNUFLSSHJzsGdw0oizrhUp\n" +
            "kdQJw+XlYHpZOo8ku7wmH+ZgLntB+p/uTqUtZT6qsc5nsqhP+h3ec/d68TasRb+J\n" +
            "IxG2hqWM2QKBgQCz2hIGpA4+pb4CEt8Yaa/OCXfAsvExz/pikSRGkRJVfZ2gxMfD\n" +
            "1CI0fhCVE+W7n+tYYiKGsrXBYfbqcCtyAMQlieOCdZyjjjF7+gW0JHyweGNXyhSd\n" +
            "qVQjtawG3WtH4Ut26Wh4Tp9q3+XLTDebdS9LxzChboK/t0lVk5ccIuc9jQKBgFsy\n" +
            "FE6dQV/imQqmRshc9/xEgr/CMScN4uW3vDcF2x3Cn8GAfe1Llslonz+yJmZIrkiF\n" +
            "T0/jKMLUdg7VWLoOrTpzIKNqi2TIS1PRdk6aJ7eHazkGv3ydwmosqNGU72WKLFx0\n" +
            "ujj11E532Y4FBSoCUncX0V3KLHz3YyFdPW63VJQZAoGAM/ZMv2tglmbL5rDn5Nkq\n" +
            "deFVFb9OPvymb0I44fPYyt+FNZ5Kqx9mMdUqHNBmLcaIEtCkrKoYYUz4v6kwzISU\n" +
            "GDiVU9gL1FIDGJylh0loUrSUaHwxws+OCVkPR3cmRW8IVTITyYU+Lb0MObp67j65\n" +
            "h1cRuHrmICKB4Qsky+htIsQ=\n" +
            "-----END PRIVATE KEY-----\n";

    private static final String CRT =
            "-----BEGIN CERTIFICATE-----\n" +
            "MIIC8DCCAdigAwIBAgIBATANBgkqhkiG9w0BAQsFADAQMQ4wDAYDVQQDDAVpeGFw\n" +
            "cDAgFw0wMDAxMDEwMDAwMDBaGA8yMTk5MTIzMTIzNTk1OVowEDEOMAwGA1UEAwwF\n" +
            "aXhhcHAwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQDSCrcoNqcorYEj\n" +
            "nWTejAUxZx9LMWy/+H1KhC3THM/xDJUnNwDhmucNHNFuIpqsMSTP5PLLJxFSp+t2\n" +
            "BvFXvS3Zm+dRabpxA9bxGP2S5NVP2zima1GnopbFAYOHximFhyd4LY+GLLOs0B3D\n" +
            "A9S33FZGTaL8py6rae9FYfrOchO8/WEECnkfL1J6zxkzYg5sLOcnKNeQIUfFJ9zD\n" +
            "4O3gnjcGUVQiurTaV+N7O3R5hERYZycc0DGMBSoB7ar2cMfxgm/b2NF/GE/CWqBz\n" +
            "NNrSb9gmqg/vk3BYQaAeazWmC8lyhK9N1dliUQfYx8mEj4s42hgbNiX7yDUEob6t\n" +
            "aD073J8tAgMBAAGjUzBRMA8GA1UdEwEB/wQFMAMBAf8wHQYDVR0OBBYEFFMiYJzu\n" +
            "YZ7W6t05ay/lQcSQ6iK/MB8GA1UdIwQYMBaAFFMiYJzuYZ7W6t05ay/lQcSQ6iK/\n" +
            "MA0GCSqGSIb3DQEBCwUAA4IBAQBVnRisqe0eEkUK9+kI2LQXvb9sGggSGsj+YirT\n" +
            "M/egIBxybeG6b8duYgORmwfZHffcJpFsP5Tfxz7xQLVrbmj1dKrglFLWjPK1inM+\n" +
            "dTLWdAK/p7onkL5rShs9w0APAR+jLrJvwiMBTxAK2IjkO0VhetC5AK+zrZsuEDPU\n" +
            "9rAgpc701bhr4n6bvQhLuTzBVycFSYYTsuBZMbFW+6873XWiQcPBITBwLazV7db/\n" +
            "uFJfLcb3fb8+f2FksCnepPlOlfY6niV184S6sgwWFleqBuyHLLxVOfxVagbQMQQx\n" +
            "NWAl7/33Jk/NWJlWZVgKAEG8y1RDRafSvBtuP9YTF9cM9hCP\n" +
            "-----END CERTIFICATE-----\n";

    public static byte[] getPKEY() {
        return PKEY.getBytes(Charset.forName("US-ASCII"));
    }

    public static byte[] getCRT() {
        return CRT.getBytes(Charset.forName("US-ASCII"));
    }
}
