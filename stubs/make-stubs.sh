#!/bin/sh
# Builds the stand-ins under target/: libqdigitsign.so from stubs/qdigitsign.c, and the smart card
# "bit4ipki", a SoftHSM2 token (PIN 12345678) with an RSA key and a self-signed certificate.
# Usage: stubs/make-stubs.sh JAVA_HOME
set -e
cd "$(dirname "$0")/.."
gcc -shared -fPIC -I"$1/include" -I"$1/include/linux" stubs/qdigitsign.c -o target/libqdigitsign.so
[ -d target/tokens ] && exit 0
mkdir target/tokens
echo "directories.tokendir = $PWD/target/tokens" > target/softhsm2.conf
export SOFTHSM2_CONF="$PWD/target/softhsm2.conf"
softhsm2-util --init-token --free --label bit4ipki --pin 12345678 --so-pin 12345678
ln -sf /usr/lib/softhsm/libsofthsm2.so target/libbit4ipki.so
printf "name=bit4ipki\nlibrary=$PWD/target/libbit4ipki.so\n" > target/pkcs11.cfg
"$1/bin/keytool" -genkeypair -keystore NONE -storetype PKCS11 -addprovider SunPKCS11 \
  -providerArg target/pkcs11.cfg -storepass 12345678 -alias firma -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=Anna Verdi, SERIALNUMBER=TINIT-VRDNNA80A41F839X, O=Garneno, C=IT"
